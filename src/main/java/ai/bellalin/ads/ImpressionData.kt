/*
 * Declares an empty class that the impression callbacks receive but never pass on.
 */
package ai.bellalin.ads

class ImpressionData()
