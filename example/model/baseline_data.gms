prod(r) = prod(r) * 1.1;
