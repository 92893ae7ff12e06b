package ch.randelshofer.pdf;

import java.util.EventListener;

/**
 * Notified when the user clicks on a hyperlink to another page.
 */
public interface PageChangeListener extends EventListener {

    /**
     * @param pageIndex the 0-based index of the target page
     */
    void gotoPage(int pageIndex);
}
