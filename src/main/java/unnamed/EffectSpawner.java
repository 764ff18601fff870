package unnamed;

import ixvobex.GameCanvas;

/**
 * Places a batch of one-shot effect sprites on the map.
 */
public final class EffectSpawner {

    /**
     * Spawns count TimedSprites playing animation anim of path, scattered within 32 pixels of
     * (x, y), the spot where a single effect would be placed. z and w are not used for placement.
     */
    public static void spawnEffects(int count, String path, int anim, int x, int y, int z, int w) {
        for (int i = 0; i < count; i++) {
            int px = x + Util.nextRandomBounded(65) - 32;
            int py = y + Util.nextRandomBounded(65) - 32;
            TimedSprite sprite = new TimedSprite(path, -1, -1);
            sprite.body.setAnimation(anim);
            sprite.body.setPosition(px, py);
            // Both the sprite body and the entity position get the point, so drawing and map
            // placement agree.
            sprite.position.set(px, py);
            GameMap.getInstance();
            // Each sprite goes into the map right after the player entry.
            GameMap.insertAfter(sprite, GameCanvas.player);
        }
    }
}
