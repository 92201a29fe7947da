package ai.bellalin.ads.exceptions

/**
 * [SdkNotInitializedException] is a subclass of [IllegalStateException] thrown when an ad is created before the SDK is initialized.
 *
 * @param adType The ad type named in the error message.
 */

class SdkNotInitializedException(adType: String) :
    IllegalStateException("Please initialize the SDK before creating $adType ad")
