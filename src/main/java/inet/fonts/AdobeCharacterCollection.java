package inet.fonts;

import inet.PDFFontToUnicodeMap;

import javax.annotation.Nullable;

/**
 *
 * The Adobe character collections with their bundled CID to Unicode resources
 */
public enum  AdobeCharacterCollection
{
    /**
     * Adobe-CNS1
     */
    ADOBE_CNS1("Adobe-CNS1", "adobe-CNS1-UCS2.txt"),

    /**
     * Adobe-GB1
     */
    ADOBE_GB1("Adobe-GB1", "adobe-GB1-UCS2.txt"),

    /**
     * Adobe-Japan1
     */
    ADOBE_JAPAN1("Adobe-Japan1","adobe-Japan1-UCS2.txt"),

    /**
     * Adobe-Korea1
     */
    ADOBE_KOREA1("Adobe-Korea1","adobe-Korean1-UCS2.txt");

    private String name;
    private String resourceName;
    private boolean cidMapAlreadyCalculated;
    private PDFFontToUnicodeMap cid2Unicode;

    private AdobeCharacterCollection(String name, String resourceName) {
        this.name = name;
        this.resourceName = resourceName;
    }

    /**
     * Build the AdobeCharacterCollection from the name
     *
     * @param s The name
     * @return the appropriate char collection, or null if no such character collection can be determined.
     */
    @Nullable
    public static AdobeCharacterCollection fromName(@Nullable String s) {
        if (s != null) {
            for (AdobeCharacterCollection cc : values()) {
                // Prefix match, so a collection string that carries a supplement suffix, such as
                // "Adobe-Japan1-6", still resolves; an empty or unknown string yields null.
                if (s.startsWith(cc.name)) {
                    return cc;
                }
            }
        }
        return null;
    }

    /**
     * The {@link PDFFontToUnicodeMap} of this character collection, loaded on first use
     *
     * @return the {@link PDFFontToUnicodeMap}
     */
    public PDFFontToUnicodeMap getToUnicodeMap() {
        // The flag is set before loading, so a failed or null load is cached and never retried.
        // Not synchronized: concurrent first calls may both load.
        if(!cidMapAlreadyCalculated)
        {
            cidMapAlreadyCalculated = true;
            cid2Unicode = CidMapFactory.getToUnicodeMap(this);
        }
        return cid2Unicode;
    }

    String getResourceName() {
        return resourceName;
    }
}
