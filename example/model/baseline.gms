* Baseline run of the example model: the main window writes baseline_inc.gms with the settings of the task
$include baseline_inc.gms
set r regions / DE, FR /;
parameter prod(r) production / DE 10, FR 12 /;
$include baseline_data.gms
display prod;
