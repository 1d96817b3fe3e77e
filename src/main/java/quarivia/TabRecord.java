/*
 * Holds one record of fourteen fields and converts it to and from a single tab-separated line.
 * parseLine fills the fields in a fixed order from tab-terminated text, and toLine writes them
 * back in that same order, so a line round-trips as long as no field itself contains a tab. A
 * record built with a PhoneEngine host can write the current time into that host's stamp through
 * refresh; a record built from a line has no host.
 */
package quarivia;

public class TabRecord
{
    public static final int typeOne = 1;
    public static final int typeTwo = 2;
    public static final int typeThree = 3;
    public static final int typeFour = 4;
    public static final int typeFive = 5;
    public static final int typeSix = 6;
    public static final int typeSeven = 7;
    public static final int typeEight = 8;
    public static final int typeNine = 9;
    public static final int typeTen = 10;
    public static final int typeEleven = 11;
    public static final int typeTwelve = 12;
    public static final int typeThirteen = 13;
    public static final int typeFourteen = 14;
    public static final int typeFifteen = 15;
    public static final int typeSixteen = 16;

    /**
     * Any field the parsed line does not reach keeps its default; only title starts non-empty.
     */
    public String title = "Unknown";
    public String code = "";
    public String number = "";
    public String model = "";
    public String status = "";
    public String owner = "";
    public String location = "";
    public String region = "";
    public String group = "";
    public String level = "";
    public String channel = "";
    public String extra = "";
    public String note = "";
    
    /**
     * The fourteenth field, kept as an int and converted through PhoneEngine.toInt and
     * PhoneEngine.intToString.
     */
    int flags = 0;
    
    PhoneEngine host = null;
    
    
    public TabRecord(PhoneEngine host)
    {
        this.host = host;
    }
    
    /**
     * The host stays null here, and the boolean returned by parseLine is not kept.
     */
    public TabRecord(String line)
    {
        parseLine(line);
    }
    
    // Reads tab-terminated fields; the record counts as valid once the third field was read.
    public boolean parseLine(String line)
    {
        int f = 0;
        // Lines under three characters leave every field untouched; three is the shortest line
        // that can close three fields, as in three bare tabs, which give empty title, code and
        // number and return true.
        if(line.length() < 3)
            return false;

        boolean valid = false;
        
       
        StringBuilder s = new StringBuilder();
        // A field is stored only when its closing tab is seen, so text after the last tab is
        // dropped: "A\tB" sets title to "A", discards "B" and returns false.
        for(int i = 0; i < line.length(); i++)
        {
            if(line.charAt(i) == '\t')
            {
                f++;
                // The fifteenth tab stops parsing, so any text past the fourteenth field is
                // ignored.
                if(f > 14)
                    return valid;
                switch(f)
                {
                    default:
                        break;
                    case 1: title = s.toString(); break;
                    case 2: code = s.toString(); break;
                    case 3: number = s.toString(); valid = true; break;
                    case 4: model = s.toString(); break;
                    case 5: status = s.toString(); break;
                    case 6: owner = s.toString(); break;
                    case 7: location = s.toString(); break;
                    case 8: region = s.toString(); break;
                    case 9: group = s.toString(); break;
                    case 10: level = s.toString(); break;
                    case 11: channel = s.toString(); break;
                    case 12: extra = s.toString(); break;
                    case 13: note = s.toString(); break;
                    case 14: flags = PhoneEngine.toInt(s.toString()); break;
                }
               // The buffer is cleared so the next field starts empty.
               s.setLength(0);
            }
            else
                s.append(line.charAt(i));
        }
        return valid;
    }
    
    /**
     * Writes the fields in the order parseLine reads them, with a tab after each one, including
     * flags, because parseLine stores a field only when its closing tab arrives.
     */
    public String toLine()
    {
        StringBuilder value = new StringBuilder();
        
        value.append(title);
        value.append('\t');
        value.append(code);
        value.append('\t');
        value.append(number);
        value.append('\t');
        value.append(model);
        value.append('\t');
        value.append(status);
        value.append('\t');
        value.append(owner);
        value.append('\t');
        value.append(location);
        value.append('\t');
        value.append(region);
        value.append('\t');
        value.append(group);
        value.append('\t');
        value.append(level);
        value.append('\t');
        value.append(channel);
        value.append('\t');
        value.append(extra);
        value.append('\t');
        value.append(note);        
        value.append('\t');
        value.append(PhoneEngine.intToString(flags));
        value.append('\t');

        return value.toString();
    }

    void refresh()
    {
        // Only a record created with a host can update a stamp; for records built from a line this
        // does nothing.
        if(host != null)
            host.stamp = PhoneEngine.currentTimeMs();
    }
}
