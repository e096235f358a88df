/*
 * Marker type for values passed to handle; it declares no members.
 */
package backstage.listener;

public interface Message {
}
