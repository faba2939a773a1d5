# one SQL statement a line; run on every start
