/*
 * Caches images and animation data by resource path in two static Hashtables, so repeated loads of
 * one path share an object until it is unloaded.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    private static Hashtable imageCache;
    private static Hashtable animationCache;

    static {
        imageCache = new Hashtable();
        animationCache = new Hashtable();
    }

    public static Image loadImage(String imagePath) throws IOException {
        if (!ResourceCache.imageCache.containsKey(imagePath)) {
            Image localImage = null;
            // Image.createImage throws instead of returning null when the resource is missing, so
            // the error reaches the caller and nothing is cached.
            if ((localImage = Image.createImage(imagePath)) != null) {
                ResourceCache.imageCache.put(imagePath, localImage);
            }
            return localImage;
        }
        return (Image)ResourceCache.imageCache.get(imagePath);
    }

    public static void unloadImage(String imagePath) {
        ResourceCache.imageCache.remove(imagePath);
    }

    /**
     * A new entry is loaded and built before it is cached; if either step throws, nothing is
     * stored.
     */
    public static AnimationData loadAnimation(String aniFile) throws IOException {
        if (!ResourceCache.animationCache.containsKey(aniFile)) {
            AnimationData anime = new AnimationData();
            anime.load(aniFile);
            anime.build();
            ResourceCache.animationCache.put(aniFile, anime);
            return anime;
        }
        return (AnimationData)ResourceCache.animationCache.get(aniFile);
    }

    /**
     * Removes only the cache entry; releasing the data is left to the caller, as
     * AnimationPlayer.release does.
     */
    public static void unloadAnimation(String aniFile) {
        ResourceCache.animationCache.remove(aniFile);
    }
}
