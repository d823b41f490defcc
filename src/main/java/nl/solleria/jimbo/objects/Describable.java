/*
 * Common read access to the name, description, contact details and usoId of a described item.
 */
package nl.solleria.jimbo.objects;

public interface Describable {

  ContactInfo getContactInfo();
  String getDescription();
  String getName();
  String getUsoId();
}
