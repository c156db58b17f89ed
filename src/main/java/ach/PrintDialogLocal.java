/*
 * Holds the print dialog's label strings with English defaults and, beside each one, its number in
 * a language table. Init replaces every default with the string the given DemoLocal returns for
 * that number, so labels read before Init stay English. The fields are public, static and mutable,
 * so every dialog shares one set of labels, and a later Init call overwrites them all again.
 */
package ach;

public class PrintDialogLocal {
    /**
     * Default text for each label, used until Init runs; each s_ field pairs with the n_ field of
     * the same suffix.
     */
    public static String s_OK        = "OK";  
    public static String s_cancel    = "Cancel";
    public static String s_pageSettings = "Page settings";
    public static String s_pageFormat = "Page format";
    public static String s_orientation = "Orientation";
    public static String s_portrait  = "Portrait";
    public static String s_landscape = "Landscape";
    public static String s_margins   = "Margins";
    public static String s_leftright = "left / right";
    public static String s_topbottom = "top / bottom";
    public static String s_range     = "Range";
    public static String s_pageRange = "page range";
    public static String s_currentPage = "current page";
    public static String s_allPages    = "all pages";
    public static String s_selection   = "selection";
    public static String s_example     = "e.g.";
    public static String s_size = "Size";
    public static String s_fitToPage = "Fit to page size";
    public static String s_keepProp = "keep proportions";
    public static String s_userSize = "User size";
    public static String s_origSize = "Original size (1:1)";
    public static String s_location = "Location";
    public static String s_centerPage = "Center on page";
    public static String s_locateAt = "Locate at";
    public static String s_showPreview = "Show preview image";
    
    /**
     * The table numbers run from 67 to 91 in the same order as the strings above, one per label,
     * 25 in all.
     */
    public static int n_OK              = 67;
    public static int n_cancel          = 68;
    public static int n_pageSettings    = 69;
    public static int n_pageFormat      = 70;
    public static int n_orientation     = 71;
    public static int n_portrait        = 72;
    public static int n_landscape       = 73;
    public static int n_margins         = 74;
    public static int n_leftright       = 75;
    public static int n_topbottom       = 76;
    public static int n_range           = 77;
    public static int n_pageRange       = 78;
    public static int n_currentPage     = 79;
    public static int n_allPages        = 80;
    public static int n_selection       = 81;
    public static int n_example         = 82;
    public static int n_size            = 83;
    public static int n_fitToPage       = 84;
    public static int n_keepProp        = 85;
    public static int n_userSize        = 86;
    public static int n_origSize        = 87;
    public static int n_location        = 88;
    public static int n_centerPage      = 89;
    public static int n_locateAt        = 90;
    public static int n_showPreview     = 91;

    /**
     * Fetches every label with dc.getLngString by its paired number; whatever that call returns
     * replaces the default without a check.
     */
    public static void Init(DemoLocal dc)
    {
            s_OK               = dc.getLngString(n_OK);
            s_cancel           = dc.getLngString(n_cancel);             
            s_pageSettings     = dc.getLngString(n_pageSettings);       
            s_pageFormat       = dc.getLngString(n_pageFormat);         
            s_orientation      = dc.getLngString(n_orientation);        
            s_portrait         = dc.getLngString(n_portrait);           
            s_landscape        = dc.getLngString(n_landscape);          
            s_margins          = dc.getLngString(n_margins);            
            s_leftright        = dc.getLngString(n_leftright);          
            s_topbottom        = dc.getLngString(n_topbottom);          
            s_range            = dc.getLngString(n_range);              
            s_pageRange        = dc.getLngString(n_pageRange);          
            s_currentPage      = dc.getLngString(n_currentPage);        
            s_allPages         = dc.getLngString(n_allPages);           
            s_selection        = dc.getLngString(n_selection);          
            s_example          = dc.getLngString(n_example);            
            s_size             = dc.getLngString(n_size);               
            s_fitToPage        = dc.getLngString(n_fitToPage);          
                // Prints the fetched fit-to-page text and its number to standard output.
                System.out.println("s_fitToPage = "+s_fitToPage+"/"+n_fitToPage);
            s_keepProp         = dc.getLngString(n_keepProp);           
            s_userSize         = dc.getLngString(n_userSize);           
            s_origSize         = dc.getLngString(n_origSize);           
            s_location         = dc.getLngString(n_location); 
            s_centerPage       = dc.getLngString(n_centerPage);         
            s_locateAt         = dc.getLngString(n_locateAt); 
            s_showPreview      = dc.getLngString(n_showPreview);        
    }            	
}
