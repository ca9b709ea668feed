package org.taltero.pseudo.ui;

/**
 * Pseudonymity Client version constants.
 * 
 */
public class PseudoClientVersion {
    
    public static final int MAJOR = 1;
    public static final int MINOR = 1;
    public static final int REVISION = 1;
    public static final int BUILD = 0;

    public static final String COPYRIGHT = "Copyright (c) 2011. Members of the EMI Collaboration";
    
    /**
     * Private, so the class is used only through its static members.
     */
    private PseudoClientVersion() {}
    
    /**
     * Returns the PseudoClient version
     * 
     * @return the version
     */
    public static String getVersion() {
        StringBuffer sb = new StringBuffer();
        sb.append(MAJOR).append('.');
        sb.append(MINOR).append('.');
        sb.append(REVISION).append('.');
        sb.append(BUILD);
        
        return sb.toString();
    }
}
