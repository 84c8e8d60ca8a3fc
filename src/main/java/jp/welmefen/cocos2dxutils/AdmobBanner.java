package jp.welmefen.cocos2dxutils;

/**
 * A banner ad unit, kept by AdmobManager under its key.
 */
public class AdmobBanner {
    public final String adId;
    public final int key;

    public AdmobBanner(String adId, int key) {
        this.adId = adId;
        this.key = key;
    }
}
