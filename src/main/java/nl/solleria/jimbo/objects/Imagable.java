/*
 * Lets any item expose a thumbnail URL for display without naming its type.
 */
package nl.solleria.jimbo.objects;

public interface Imagable {

  String getThumbNailImageUrl();
}
