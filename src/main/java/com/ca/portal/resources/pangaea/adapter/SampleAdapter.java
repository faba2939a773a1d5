/*
 * Builds four fixed in-memory sample tables on demand and keeps each one in a static field, so the
 * first call fills the cache and every later call returns the same Table object. Each builder
 * follows the same steps: print the translated loading message, build its Table only while its
 * cache field is null, then print the elapsed milliseconds on the same console line. A table is
 * made as a named Table over an array of dimension Tables, and then each cell array is passed to
 * addRow. Each cell array lists its values in the same order as the dimension array. The caches
 * are static, so every SampleAdapter instance shares them.
 */
package com.ca.portal.resources.pangaea.adapter;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.Aggregation;
import com.ca.portal.resources.pangaea.model.Ordering;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.Table;
import com.ca.portal.resources.pangaea.model.value.DoubleValue;
import com.ca.portal.resources.pangaea.model.value.ImageValue;
import com.ca.portal.resources.pangaea.model.value.IntegerValue;
import com.ca.portal.resources.pangaea.model.value.StringValue;

/**
 * Each public method pairs with exactly one static cache field. None of them takes a lock, and
 * none of them clears its field, so a table is built at most once for each loaded class and is
 * then shared among all callers.
 */
public class SampleAdapter{
    /**
     * Holds the Sales table from createCube(). It stays null until the first call to that method.
     */
    private static Table retailCube = null;
    /**
     * Holds the table from createCube(int). It keeps whatever size the first call asked for,
     * because later calls skip the build whatever numTables they pass.
     */
    private static Table largeCube = null;
    /**
     * Holds the Restaurants table from createFoodCube(). It is filled on the first call.
     */
    private static Table foodCube = null;
    /**
     * Holds the Files table from createFileCube(). It is filled on the first call.
     */
    private static Table fileCube = null;

    /**
     * Returns the Sales table, building it on first use. Market and Period are filled first
     * because they are then passed in as dimensions of Sales.
     */
    public Table createCube(){
        // Timer test...
        long startTime = System.currentTimeMillis();
        // Uses print, not println, so the timing printed at the end of the method lands on the
        // same console line.
        System.out.print(BasePane.getTranslator().translate("Loading cube..."));
        // Only the first call does the build. Later calls print a near-zero time and return the
        // cached table.
        if(retailCube == null){
            // Create Geography Hierarchy
            Table[] dimensions = { new Table("Name"),
                                   new Table("State") };
            // Each pair is city then state, in the order of the dimensions array. Two cities share
            // California, so the State column holds duplicate values.
            Object[][] cells = { { new StringValue("Boston"),          new StringValue("Massachusetts") },
                                 { new StringValue("Los Angeles"),     new StringValue("California")    },
                                 { new StringValue("San Francisco"),   new StringValue("California")    },
                                 { new StringValue("New York"),        new StringValue("New York")      } };
            // This table is later reused as the Market dimension of Sales. Its Name values match
            // the city strings in the second column of salesCells.
            Table marketTable = new Table("Market", dimensions);
            for(int i=0; i<cells.length; i++) marketTable.addRow(cells[i]);
            // Create Month Dimensions
            Table periodTable = new Table("Period", Ordering.SEQUENTIAL, Aggregation.AUTOMATIC);
            // Each Row pairs a month name with an integer, counting 1 for January up to 12 for
            // December in calendar order. The table was created as SEQUENTIAL.
            Row[] periodRows = { new Row(new StringValue("January"),   1), new Row(new StringValue("February"),  2), new Row(new StringValue("March"),     3), 
                                 new Row(new StringValue("April"),     4), new Row(new StringValue("May"),       5), new Row(new StringValue("June"),      6), 
                                 new Row(new StringValue("July"),      7), new Row(new StringValue("August"),    8), new Row(new StringValue("September"), 9),
                                 new Row(new StringValue("October"),  10), new Row(new StringValue("November"), 11), new Row(new StringValue("December"), 12)  };
            // The rows are added in array order, so January is added first and December last.
            for(int i=0; i<periodRows.length; i++) periodTable.addRow(periodRows[i]);

            // Create Retail Dataset
            Table[] salesDimensions = { new Table("Brand"),
                                    marketTable,
                                    periodTable,
                                    new Table("Units"),
                                    new Table("Gross Dollars") };
            // Each row lists its values in the same order as salesDimensions: Brand, Market, Period,
            // Units, Gross Dollars. Gross Dollars is always 5 times Units. For example, 12 units
            // give 60.0, and 0 units give 0.0.
            Object[][] salesCells = { { new StringValue("Coke"), new StringValue("Boston"), new StringValue("January"),   new IntegerValue(0),  new DoubleValue( 0.0)  },
                                  { new StringValue("Coke"), new StringValue("Boston"), new StringValue("February"),  new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Coke"), new StringValue("Boston"), new StringValue("March"),     new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Coke"), new StringValue("Los Angeles"), new StringValue("January"),   new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Coke"), new StringValue("Los Angeles"), new StringValue("February"),  new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Coke"), new StringValue("Los Angeles"), new StringValue("March"),     new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Coke"), new StringValue("San Francisco"), new StringValue("January"),   new IntegerValue(20), new DoubleValue(100.0)  },
                                  { new StringValue("Coke"), new StringValue("San Francisco"), new StringValue("February"),  new IntegerValue(12), new DoubleValue(60.0) },
                                  { new StringValue("Coke"), new StringValue("San Francisco"), new StringValue("March"),     new IntegerValue(8), new DoubleValue(40.0) },
                                  { new StringValue("Coke"), new StringValue("New York"), new StringValue("January"),   new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Coke"), new StringValue("New York"), new StringValue("February"),   new IntegerValue(15), new DoubleValue(75.0) },
                                  { new StringValue("Coke"), new StringValue("New York"), new StringValue("March"),     new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Pepsi"), new StringValue("Boston"), new StringValue("January"),   new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Pepsi"), new StringValue("Boston"), new StringValue("February"),  new IntegerValue(20), new DoubleValue(100.0)},
                                  { new StringValue("Pepsi"), new StringValue("Boston"), new StringValue("March"),     new IntegerValue(30), new DoubleValue(150.0)},
                                  { new StringValue("Pepsi"), new StringValue("Los Angeles"), new StringValue("January"),   new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Pepsi"), new StringValue("Los Angeles"), new StringValue("February"),  new IntegerValue(15), new DoubleValue(75.0) },
                                  { new StringValue("Pepsi"), new StringValue("Los Angeles"), new StringValue("March"),     new IntegerValue(10), new DoubleValue(50.0) },
                                  { new StringValue("Pepsi"), new StringValue("San Francisco"), new StringValue("January"),   new IntegerValue(11), new DoubleValue(55.0) },
                                  { new StringValue("Pepsi"), new StringValue("San Francisco"), new StringValue("February"),  new IntegerValue(15), new DoubleValue(75.0) },
                                  { new StringValue("Pepsi"), new StringValue("San Francisco"), new StringValue("March"),     new IntegerValue(12), new DoubleValue(60.0) },
                                  { new StringValue("Pepsi"), new StringValue("New York"), new StringValue("January"),   new IntegerValue(12), new DoubleValue(60.0) },
                                  { new StringValue("Pepsi"), new StringValue("New York"), new StringValue("February"),   new IntegerValue(13), new DoubleValue(65.0) },
                                  { new StringValue("Pepsi"), new StringValue("New York"), new StringValue("March"),     new IntegerValue( 5), new DoubleValue(25.0) },
                                };

            // The Sales table is assigned to the static field before its rows are added. If addRow
            // threw partway through, later calls would find the field non-null and return a partly
            // filled table.
            retailCube = new Table("Sales", salesDimensions);
            // Each salesCells row has five values, one for each of the five entries in
            // salesDimensions.
            for(int i=0; i<salesCells.length; i++) retailCube.addRow(salesCells[i]);
        }
        // The elapsed time covers the build on the first call and almost nothing on later calls.
        System.out.println(" " + (System.currentTimeMillis() - startTime) + "ms.");
        // Returns the shared cached instance rather than a copy, so changes a caller makes to it
        // are seen by every later caller.
        return retailCube;
    }

    /**
     * Builds a table with one row for every combination of numTables decimal digits, so it holds
     * 10^numTables rows. Two dimensions give 100 rows and three give 1000. A numTables of 0 still
     * gives one row, because the do loop runs once before its test. A numTables of -1 makes an
     * empty array, and writing dimensions[-1] then throws. Values below -1 give a negative array
     * size, which also throws.
     */
    public Table createCube(int numTables){
        // Timer test...
        long startTime = System.currentTimeMillis();
        // Same loading message as the other builders. The elapsed time for this method grows with
        // the row count.
        System.out.print(BasePane.getTranslator().translate("Loading cube..."));
        // The cache is checked before numTables is used, so once the table is built, numTables has
        // no effect.
        if(largeCube == null) {
            // Create the dimension tables

            Table[] dimensions = new Table[numTables+1];
            // One SEQUENTIAL, AUTOMATIC dimension per digit, named "Dim 0" up to "Dim
            // numTables-1".
            for(int dimNum = 0; dimNum < numTables; dimNum++)
                dimensions[dimNum] = new Table("Dim " + dimNum, Ordering.SEQUENTIAL, Aggregation.AUTOMATIC);
            // The extra last slot holds the numeric Fact column, so each row has numTables + 1
            // values.
            dimensions[numTables] = new Table("Fact", Ordering.SEQUENTIAL, Aggregation.AUTOMATIC);

            // Create the cube
            largeCube = new Table("Cube", dimensions);

            // Counters for the odometer
            int[] indices = new int[numTables];
            // Java already zero-fills new int arrays. This loop only makes the starting
            // combination, all zeros, explicit.
            for(int i = 0; i < indices.length; i++)
                indices[i] = 0;

            // Run the odometer
            int j;
            // A do-while is used so the all-zero combination is added before the first increment.
            // The loop ends when the carry runs past the leftmost digit.
            do {
                // Load up the keys
                Object[] keys = new Object[indices.length +1];
                // Each key names its dimension and its current digit. For example, with indices
                // {3, 7} the keys are "Dim 0 : 3" and "Dim 1 : 7".
                for(int i = 0; i < indices.length; i++)
                    keys[i] = new StringValue("Dim " + i + " : " + indices[i]);
                // The Fact value reads the digits as one decimal number, most significant first.
                int val = 0;
                // Example: indices {3, 7} gives 10*0+3 = 3 and then 10*3+7 = 37. With three
                // dimensions, {0, 4, 2} gives 42.
                for(int i = 0; i < indices.length; i++)
                    val = (10 * val + indices[i]);
                // The Fact value goes in the last slot, which matches the "Fact" dimension at
                // index numTables.
                keys[indices.length] = new IntegerValue(val);
                // The keys array is built fresh on each pass, so no row shares its array with
                // another row.
                largeCube.addRow(keys);
                // Bump the indices
                for(j = indices.length-1; j>= 0; j--) {
                    // The rightmost digit moves fastest, so the rows come out in ascending order
                    // of their Fact value.
                    indices[j]++;
                    // A digit that passes 9 wraps to 0 and carries into the digit on its left. For
                    // example, {0, 9} becomes {1, 0}. When every digit is 9, they all wrap and j
                    // falls to -1, which ends the do loop.
                    if(indices[j] > 9)
                        indices[j] = 0;
                    else
                        break;
                }
            } while(j >= 0) ;
        }
        // Printed on the same line as the loading message started by print above.
        System.out.println(" " + (System.currentTimeMillis() - startTime) + "ms.");
        // Returns the cached table. On later calls it may have a different dimension count from
        // the numTables just passed.
        return largeCube;
    }

    /**
     * Returns the Restaurants table, in which every column is a StringValue. Rows are not unique:
     * for example, two identical Taco Bell / Eden Prairie rows are both passed to addRow. Pizza
     * Hut appears in the same city as both Delivery and Waited.
     */
    public Table createFoodCube(){
        // Timer test...
        long startTime = System.currentTimeMillis();
        // Printed before the cache check, so the message appears on every call.
        System.out.print(BasePane.getTranslator().translate("Loading cube..."));
        // The cell array is declared inside this branch, so it is allocated only when the table is
        // actually built.
        if(foodCube == null){
            // Create value array
            Object[][] cells = 
                { { new StringValue("Tandoor"), new StringValue("Asian"), new StringValue("Indian"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Waited") },
                  { new StringValue("Da Afghan"), new StringValue("Asian"), new StringValue("Afghani"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Waited") },
                  { new StringValue("The Wall"), new StringValue("Asian"), new StringValue("Chinese"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Waited") },
                  { new StringValue("Cam Rahn Bay"), new StringValue("Asian"), new StringValue("Vietnamese"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("Mr. Q's"), new StringValue("Asian"), new StringValue("Vietnamese"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("Don Pablo"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("Don Pablo"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Waited") }, 
                  { new StringValue("Rio Bravo"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("Taco Bell"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Fast Food") },
                  { new StringValue("Taco Bell"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Fast Food") },
                  { new StringValue("Taco Bell"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Fast Food") },
                  { new StringValue("Taco Bell"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Minnetonka"), new StringValue("Fast Food") },
                  { new StringValue("Taco Bell"), new StringValue("Mexican"), new StringValue("Mexican"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Fast Food") },
                  { new StringValue("Uno"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Waited") },
                  { new StringValue("Uno"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Minnetonka"), new StringValue("Waited") },
                  { new StringValue("Olive Garden"), new StringValue("Italian"), new StringValue("Italian"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Waited") },
                  { new StringValue("Ciatti's"), new StringValue("Italian"), new StringValue("Italian"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Waited") },
                  { new StringValue("Ciatti's"), new StringValue("Italian"), new StringValue("Italian"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("Buca"), new StringValue("Italian"), new StringValue("Southern Italian"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("McDonald's"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Fast Food") },
                  { new StringValue("McDonald's"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Fast Food")  },
                  { new StringValue("McDonald's"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Fast Food") },
                  { new StringValue("McDonald's"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Minnetonka"), new StringValue("Fast Food") },
                  { new StringValue("Burger King"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Fast Food") },
                  { new StringValue("Burger King"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Fast Food")  },
                  { new StringValue("Burger King"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Fast Food") },
                  { new StringValue("Burger King"), new StringValue("American"), new StringValue("American"), new StringValue("Low"), new StringValue("Southwest"), new StringValue("Minnetonka"), new StringValue("Fast Food") },
                  { new StringValue("TGI Friday's"), new StringValue("American"), new StringValue("Sports Bar"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("TGI Friday's"), new StringValue("American"), new StringValue("Sports Bar"), new StringValue("High"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Waited") },
                  { new StringValue("Domino's"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Minnetonka"), new StringValue("Delivery") },
                  { new StringValue("Domino's"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Delivery") },
                  { new StringValue("Domino's"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Delivery") },
                  { new StringValue("Domino's"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Delivery") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Minnetonka"), new StringValue("Delivery") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Delivery") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Delivery") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Delivery") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Minnetonka"), new StringValue("Waited") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Eden Prairie"), new StringValue("Waited") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Edina"), new StringValue("Waited") },
                  { new StringValue("Pizza Hut"), new StringValue("Italian"), new StringValue("Pizzeria"), new StringValue("Medium"), new StringValue("Southwest"), new StringValue("Bloomington"), new StringValue("Waited") }, };
            // Create Column Metadata
            Table[] dimensions = { new Table("Name"),
                                   new Table("Family"),
                                   new Table("Ethnicity"),
                                   new Table("Pricing"),
                                   new Table("Region"),
                                   new Table("City"),
                                   new Table("Dining") };
            // The seven dimensions follow the column order of each cell row: Name, Family,
            // Ethnicity, Pricing, Region, City, Dining.
            foodCube = new Table("Restaurants", dimensions);
            // The rows are added in array order, so repeated restaurants stay next to each other.
            for(int i=0;i<cells.length;i++) foodCube.addRow(cells[i]);
        }
        // Ends the line begun by the loading message with the elapsed time.
        System.out.println(" " + (System.currentTimeMillis() - startTime) + "ms.");
        return foodCube;        
    }

    /**
     * Returns the Files table. It mixes StringValue text columns, IntegerValue numeric columns and
     * an ImageValue icon column. The dates are stored as text in year-month-day form, so their
     * string order is the same as their date order.
     */
    public Table createFileCube(){
        // Timer test...
        long startTime = System.currentTimeMillis();
        // Printed before the cache check, so the message appears even when no build happens.
        System.out.print(BasePane.getTranslator().translate("Loading cube..."));
        // The ImageValue objects below are created only on the first build.
        if(fileCube == null){
            // Create value array
            ImageValue image1 = new ImageValue("http://images.example/samples/red-ball.gif");
            // Only these two ImageValue objects exist for this table. Every row references one of
            // them instead of getting its own instance.
            ImageValue image2 = new ImageValue("http://images.example/samples/green-ball.gif");
            // Each row has ten values: Name, Owner, Group, Date, Major, Minor, Size, Links, Hits
            // and the Icon image.
            Object[][] cells = 
                { { new StringValue("SampleJava"), new StringValue("tuser"), new StringValue("devel"), new StringValue("1998-06-02"), new StringValue("Software Dev."), new StringValue("Java"), new IntegerValue(10212), new IntegerValue(2), new IntegerValue(10), image1 },
                  { new StringValue("Pivot"), new StringValue("tuser"), new StringValue("devel"), new StringValue("1998-06-01"), new StringValue("Software Dev."), new StringValue("Java"), new IntegerValue(9003), new IntegerValue(4), new IntegerValue(13), image2 },
                  { new StringValue("Recipes"), new StringValue("cuser"), new StringValue("family"), new StringValue("1998-05-23"), new StringValue("Documents"), new StringValue("XML"), new IntegerValue(88304), new IntegerValue(1), new IntegerValue(16), image1 },
                  { new StringValue("Grades"), new StringValue("suser"), new StringValue("school"), new StringValue("1998-05-23"), new StringValue("Documents"), new StringValue("XML"), new IntegerValue(240000), new IntegerValue(2), new IntegerValue(21), image2},
                  { new StringValue("bash"), new StringValue("bin"), new StringValue("public"), new StringValue("1997-12-05"), new StringValue("OS"), new StringValue("Shell"), new IntegerValue(55123), new IntegerValue(1), new IntegerValue(14), image2 },
                  { new StringValue("ls"), new StringValue("bin"), new StringValue("public"), new StringValue("1997-12-05"), new StringValue("OS"), new StringValue("Command"), new IntegerValue(76623), new IntegerValue(3), new IntegerValue(11), image1 },
                  { new StringValue("find"), new StringValue("bin"), new StringValue("public"), new StringValue("1997-12-05"), new StringValue("OS"), new StringValue("Command"), new IntegerValue(87123), new IntegerValue(1), new IntegerValue(35), image2 },
                  { new StringValue("cut"), new StringValue("bin"), new StringValue("public"), new StringValue("1997-12-05"), new StringValue("OS"), new StringValue("Command"), new IntegerValue(78122), new IntegerValue(2), new IntegerValue(5), image2 },
                  { new StringValue("xargs"), new StringValue("bin"), new StringValue("public"), new StringValue("1997-12-05"), new StringValue("OS"), new StringValue("Command"), new IntegerValue(24919), new IntegerValue(1), new IntegerValue(20), image1 },
                  { new StringValue("fvwm"), new StringValue("bin"), new StringValue("public"), new StringValue("1997-12-05"), new StringValue("OS"), new StringValue("Window Manager"), new IntegerValue(142919), new IntegerValue(2), new IntegerValue(30), image1},
                  { new StringValue("olwm"), new StringValue("bin"), new StringValue("public"), new StringValue("1997-12-05"), new StringValue("OS"), new StringValue("Window Manager"), new IntegerValue(243129), new IntegerValue(1), new IntegerValue(40), image2},
                  { new StringValue("vbroker"), new StringValue("visigenic"), new StringValue("public"), new StringValue("1998-04-03"), new StringValue("Visigenic"), new StringValue("Command"), new IntegerValue(541020), new IntegerValue(1), new IntegerValue(21), image2 },
                  { new StringValue("retail5"), new StringValue("tuser"), new StringValue("tuser"), new StringValue("1998-05-02"), new StringValue("IA"), new StringValue("Report"), new IntegerValue(23002), new IntegerValue(3), new IntegerValue(7), image1 },
                  { new StringValue("1998 Filter"), new StringValue("tuser"), new StringValue("public"), new StringValue("1998-05-03"), new StringValue("IA"), new StringValue("Filter"), new IntegerValue(5002), new IntegerValue(1), new IntegerValue(9), image1 },
                  { new StringValue("EOY Calc."), new StringValue("tuser"), new StringValue("public"), new StringValue("1998-05-03"), new StringValue("IA"), new StringValue("Calculation"), new IntegerValue(5002), new IntegerValue(2), new IntegerValue(15), image1 },
                  { new StringValue("fiscal ytd"), new StringValue("tuser"), new StringValue("public"), new StringValue("1998-05-03"), new StringValue("IA"), new StringValue("Report"), new IntegerValue(5002), new IntegerValue(1), new IntegerValue(19), image1 }, };
            // These ten dimensions must stay in the same order as the row values. Size, Links and
            // Hits take the IntegerValue columns, and Icon takes the shared image.
            Table[] dimensions = { new Table("Name"),
                                   new Table("Owner"),
                                   new Table("Group"),
                                   new Table("Date"),
                                   new Table("Major"),
                                   new Table("Minor"),
                                   new Table("Size"),
                                   new Table("Links"),
                                   new Table("Hits"),
                                   new Table("Icon") };
            // Assigned before the rows are added, as in the other builders.
            fileCube = new Table("Files", dimensions);
            // Each cell row is passed to addRow in the order it is declared.
            for(int i=0;i<cells.length;i++) fileCube.addRow(cells[i]);
        }
        // Elapsed time for this call, which includes the build only on the first call.
        System.out.println(" " + (System.currentTimeMillis() - startTime) + "ms.");
        // Returns the shared cached instance, the same object on every call.
        return fileCube;        
    }
}
