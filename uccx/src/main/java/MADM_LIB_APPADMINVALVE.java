import com.cisco.uccx.LogCatalog;

/**
 * Log catalog for the MADM facility; LogCatalog fixes the sub facility and locale.
 */
public class MADM_LIB_APPADMINVALVE extends LogCatalog {
    public MADM_LIB_APPADMINVALVE() { // create a facility
                                      // name with 5 letter code
        // as a prefix --> MADM_LIB_APPADMINVALVE
        super("MADM");
    }

}
