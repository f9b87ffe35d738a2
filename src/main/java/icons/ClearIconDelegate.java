/*
 * Adds nothing to IconDelegate; it only inherits the public icon view field.
 */
package icons;

public class ClearIconDelegate extends IconDelegate {}
