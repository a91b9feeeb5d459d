* Baseline run of the example model
set r regions / DE, FR /;
parameter prod(r) production / DE 10, FR 12 /;
$include baseline_data.gms
display prod;
