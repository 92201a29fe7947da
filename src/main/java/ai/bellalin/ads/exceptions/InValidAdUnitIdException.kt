package ai.bellalin.ads.exceptions

/**
 * [InValidAdUnitIdException] is a subclass of [IllegalStateException] thrown when no ad unit id is supplied in the XML layout of a banner.
 */

class InValidAdUnitIdException : IllegalStateException("AdUnit id value is not supplied in XML layout.Banner creation failed.")
