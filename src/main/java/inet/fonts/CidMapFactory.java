/*
 * Chooses a toUnicode mapping for a CID font dictionary from its CIDSystemInfo and CMapName
 * entries. getUnicodeMapping first checks whether an Adobe font uses a Unicode CMap of its own
 * ordering, and if so returns the named Identity-H mapping. Otherwise it picks an
 * AdobeCharacterCollection by name, and that collection's map is loaded once through
 * getToUnicodeMap. getToUnicodeMap reads the collection's bundled resource into bytes with
 * getResourceAsByteArray and hands them to PDFFontToUnicodeMap.
 */
package inet.fonts;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.font.PDFFontEncoding;

import inet.PDFFontToUnicodeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

/**
 *
 * Creates toUnicode maps for CID fonts
 */
public class CidMapFactory {
    /**
     * Resolved by Class.getResourceAsStream without a leading slash, so it is relative to this
     * class's package, e.g. inet/fonts/resources/adobe-GB1-UCS2.txt.
     */
    private final static String RESOURCE_PATH = "resources/";
    /**
     * Codes for the ordering found in CIDSystemInfo; 0 means a non-Adobe registry or an unknown
     * ordering, which matches no case in the switch.
     */
    private static final int GB1 = 1;
    private static final int CNS1 = 2;
    private static final int JAPAN1 = 3;
    private static final int KS = 4;

    /**
     * Loads the toUnicode map of the given character collection from its bundled resource
     *
     * @param adobeCharacterCollection the character collection
     * @return the toUnicode map
     */
    static PDFFontToUnicodeMap
    getToUnicodeMap(AdobeCharacterCollection adobeCharacterCollection) {
        // The bytes are null when the resource is missing or reading it fails, and they are passed
        // on as they are.
        byte[] bytes =
                getResourceAsByteArray(RESOURCE_PATH + adobeCharacterCollection.getResourceName());
        return new PDFFontToUnicodeMap(bytes);
    }

    /**
     * Returns null when there is no CIDSystemInfo or no CMapName, or when reading the dictionary
     * throws IOException; fontEncoding is not read.
     */
    public static PDFFontToUnicodeMap getUnicodeMapping(@Nonnull PDFObject object,
                                                        @Nonnull PDFFontEncoding fontEncoding) {
        PDFFontToUnicodeMap ret = null;
        try {
            PDFObject cidSystemInfo = object.getDictRef("CIDSystemInfo");
            String ordering = null;
            String registry = null;
            int supplement = 0;
            if (cidSystemInfo != null) {
                PDFObject registryObj = cidSystemInfo.getDictRef("Registry");
                if(registryObj!=null)
                    registry = registryObj.getStringValue();

                PDFObject orderingObj = cidSystemInfo.getDictRef("Ordering");
                if(orderingObj!=null)
                    ordering = orderingObj.getStringValue();

                PDFObject supplementObj = cidSystemInfo.getDictRef("Supplement");
                if(supplementObj!=null)
                    supplement = supplementObj.getIntValue();

                int mapFontRange = 0; // 0: unknown, GB1, CNS1, JAPAN1, KS
                if(registryObj !=null && "Adobe".equals(registry)) {
                    if(orderingObj !=null) {
                        if ("Japan1".equals(ordering)) {
                            mapFontRange = JAPAN1; // Adobe-Japan1
                        } else if ("CNS1".equals(ordering)) {
                            mapFontRange = CNS1; // Adobe-CNS1
                        } else if ("GB1".equals(ordering)) {
                            mapFontRange = GB1; // Adobe-GB1
                        } else if ("Korea1".equals(ordering)) {
                            mapFontRange = KS; // Adobe-Korea1
                        }
                    }
                }
                String encoding = null;

                // A CMapName is required even when the bundled collection alone could serve, so a
                // font without one gets null here.
                PDFObject cmapName = object.getDictRef("CMapName");
                if (cmapName == null) {
                    return null;
                }
                encoding = cmapName.getStringValue();
                // Example: Registry Adobe, Ordering Japan1 and CMapName UniJIS-UCS2-HW-H leave the
                // suffix UCS2-HW-H, which is valid for Japan1, so Identity-H is returned; an
                // unmatched prefix or suffix breaks out to the collection lookup.
                switch (mapFontRange) {
                    case GB1:
                        if (encoding.startsWith("UniGB-") &&
                                hasValidType(encoding.substring("UniGB-".length()), false)) {
                            //use CID for Unicode now
                            return PDFFontToUnicodeMap.getNamedMapping("Identity-H");
                        }
                        break;
                    case CNS1:
                        if (encoding.startsWith("UniCNS-") &&
                                hasValidType(encoding.substring("UniCNS-".length()), false)) {
                            //use CID for Unicode now
                            return PDFFontToUnicodeMap.getNamedMapping("Identity-H");
                        }
                        break;
                    case JAPAN1:
                        if (encoding.startsWith("UniJIS-") &&
                                hasValidType(encoding.substring("UniJIS-".length()), true)) {
                            //use CID for Unicode now
                            return PDFFontToUnicodeMap.getNamedMapping("Identity-H");
                        }
                        break;
                    case KS:
                        if (encoding.startsWith("UniKS-") &&
                                hasValidType(encoding.substring("UniKS-".length()), false)) {
                            //use CID for Unicode now
                            return PDFFontToUnicodeMap.getNamedMapping("Identity-H");
                        }
                        break;
                }
                // Look up the bundled character collection
                String cmapCollection = registry + '-' + ordering + '-' + supplement;
                // The key has the form registry-ordering-supplement, e.g. Adobe-Korea1-2. fromName
                // matches by prefix, so any supplement gives ADOBE_KOREA1, while a null registry
                // yields "null-..." and no collection.
                AdobeCharacterCollection adobeCharacterCollection =
                        AdobeCharacterCollection.fromName(cmapCollection);
                PDFFontToUnicodeMap toUnicodeMap = null;
                if(adobeCharacterCollection != null) {
                    toUnicodeMap = adobeCharacterCollection.getToUnicodeMap();
                }
                if ("Identity-H".equals(encoding) || "Identity-V".equals(encoding)) {
                    return toUnicodeMap;
                }
                return toUnicodeMap;
            }
        }
        catch(IOException e)
        {
            // The exception is only printed, and ret is still null.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads a whole classpath resource into memory. Returns null after a warning if the resource
     * is absent, or after a stack trace if reading fails.
     */
    private static byte[] getResourceAsByteArray(String resourceName)
    {
        byte[] ret = null;
        InputStream in = CidMapFactory.class.getResourceAsStream(resourceName);
        if(in!=null){
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(in.available());
                byte[] buffer = new byte[4096];
                int n;
                // With a non-empty buffer read never returns 0, so the loop ends only when read
                // returns -1 at end of stream.
                while ((n = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                in.close();
                bos.flush();
                ret = bos.toByteArray();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Logger.getRootLogger().warn("resource: "+resourceName+" not found");
        }
        return ret;
    }

    /**
     * Takes the CMapName part after the Uni<ordering>- prefix. UCS2 and UTF16, H or V, pass for
     * every ordering, and the half-width UCS2-HW forms pass only for Japan1; for example,
     * UCS2-HW-V fails for GB1.
     */
    private static boolean hasValidType(String encoding, boolean isJapan1) {
        if( "UCS2-H".equals(encoding)                                /* Unicode ascending */
                || "UCS2-V".equals(encoding)                        /* Unicode descending */
                || "UTF16-H".equals(encoding)                       /* UTF16 encoding Unicode ascending */
                || "UTF16-V".equals(encoding)                       /* UTF16 encoding Unicode descending */
                ) {
            return true;
        } else if (isJapan1) {
            if("UCS2-HW-H".equals(encoding) || "UCS2-HW-V".equals(encoding)) { /* Unicode ascending */
                return true;
            }
        }
        return false;
    }
}
