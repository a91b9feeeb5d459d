********************************************************************************
$ontext

   Example model

   GAMS file : model.gms

   @purpose  : Chooses the use of the plants
   @author   : B. Builder

$offtext
********************************************************************************
$include data.gms
variable x(i) use of plant i;
equation cap(i) capacity limit;
cap(i).. x(i) =l= a(i);
x.up(i) = a(i);
