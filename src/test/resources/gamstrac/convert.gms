Variables  x1,x2,x3;

Positive Variables
  x2;

Equations  e1;

e1..  x1 - 2*x2 - x3 =E= 0;

x3.fx = 5;
x1.l = 1;

Model m / all /;

Solve m using CNS;
