********************************************************************************
$ontext

   Example model, data part

   GAMS file : data.gms

   @purpose  : Declares the plants and their capacities
   @author   : A. Modeller
   @module   : data

$offtext
********************************************************************************
set i plants / p1, p2 /;
parameter a(i) capacity of plant i / p1 10, p2 20 /;
