/*
 * Serves map tiles from asset files, reading each whole PNG into memory on every call. Any failure
 * to open or read a tile yields NO_TILE rather than an error.
 */
package com.selriren;

import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Map tiles from the app's assets, at tiles/ZOOM/X/Y.png; a tile that is not there is NO_TILE.
 */
public class CustomMapTileProvider implements TileProvider {

    /**
     * Every tile is reported as 256 by 256 whatever the PNG holds, so the assets must be made at
     * that size.
     */
    private static final int TILE_SIZE = 256;

    private final AssetManager assets;

    public CustomMapTileProvider(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        try (InputStream in = assets.open("tiles/" + zoom + "/" + x + "/" + y + ".png")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream; n is the count
            // actually read, which can be less than the buffer.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
        } catch (IOException e) {
            // A missing asset makes open throw FileNotFoundException, which also lands here.
            return NO_TILE;
        }
    }
}
