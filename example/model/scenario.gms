* Scenario run of the example model: the main window writes scenario_inc.gms with the settings of the task
$include scenario_inc.gms
set r regions / DE, FR /;
parameter prod(r) production / DE 11, FR 12 /;
display prod;
