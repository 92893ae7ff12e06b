package ch.randelshofer.pdf;

import java.net.URI;
import java.util.EventListener;

/**
 * Notified when the user clicks on a hyperlink to a URI.
 */
public interface OpenURIListener extends EventListener {

    /**
     * @param uri the URI of the link
     * @param target "_self", or "_blank" when the link shall open in a new window
     */
    void openURI(URI uri, String target);
}
