// Stand-in for the host platform's kd.bos.form.events.HyperLinkClickListener: listener of hyperlink cell clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
