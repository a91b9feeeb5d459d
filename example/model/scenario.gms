* Scenario run of the example model
set r regions / DE, FR /;
parameter prod(r) production / DE 11, FR 12 /;
display prod;
