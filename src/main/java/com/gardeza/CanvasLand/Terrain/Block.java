/*
 * Writes one face of a unit block as two triangles into either a float array or a FloatBuffer, and
 * returns the index where the next face should start. Each face is six vertices of six floats
 * (position, texture coordinate, darkness), so every call writes 36 floats. The generateSide
 * methods build a wall one unit tall that hangs down from y. The generateVert methods build a
 * one-by-one square in x and z. Both take each vertex's darkness from one bit of shadows, and the
 * array and buffer variants emit the same vertex sequence.
 */
package com.gardeza.CanvasLand.Terrain;

import com.gardeza.CanvasLand.Config;
import com.gardeza.CanvasLand.Debug.ErrorHandler;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class Block {

    //slice size for textures
    static final float[] slice = {0.99f/Config.UVSLICES,0.99f/Config.UVSLICES};

    /**
     * x, y, z, u, v, darkness = 6 floats PER VERTEX
     * 6 vertices PER SIDE, 2 triangles
     */
    public static int generateSide(float[] vertices, int i,
                                   float lightval, int shadows, boolean FLIP,
                                   float x, float y, float z, int u, int v){

        // FLIP picks the wall's plane: false spans x to x+1 at fixed z, true spans z to z+1 at
        // fixed x; either way the wall runs from y down to y-1.
        float FX; float FZ;
        if(FLIP){ FX = 0; FZ = 1;} else {FX = 1; FZ = 0;}

        // Turns tile indices into the tile's corner texture coordinate; if UVSLICES were 16 and u
        // were 2, uv[0] is 0.125 and uv[0]+slice[0] is 0.186875, just short of the next tile at
        // 0.1875, so the face samples only its own tile.
        float[] uv = new float[]{(float)u/Config.UVSLICES,(float)v/Config.UVSLICES};

        vertices[i++] = x; vertices[i++] = y; vertices[i++] = z; vertices[i++] = uv[0]; vertices[i++] = uv[1];
        // A set corner bit in shadows gives that vertex the fixed Config.SHADE darkness, a clear
        // bit gives the passed lightval.
        vertices[i++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval;

        // The first triangle is the (x,y,z) corner, the diagonally opposite bottom corner and the
        // bottom corner below (x,y,z); the second repeats the first two and adds the top far
        // corner, so both triangles share that diagonal.
        vertices[i++] = x+FX; vertices[i++] = y-1; vertices[i++] = z+FZ;
        vertices[i++] = uv[0]+slice[0]; vertices[i++] = uv[1]+slice[1];
        vertices[i++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = x; vertices[i++] = y-1; vertices[i++] = z;
        vertices[i++] = uv[0]; vertices[i++] = uv[1]+slice[1];
        vertices[i++] = (Grid.ShadowPLUSYS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = x; vertices[i++] = y; vertices[i++] = z;
        vertices[i++] = uv[0]; vertices[i++] = uv[1];
        vertices[i++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = x+FX; vertices[i++] = y-1; vertices[i++] = z+FZ;
        vertices[i++] = uv[0]+slice[0]; vertices[i++] = uv[1]+slice[1];
        vertices[i++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = x+FX; vertices[i++] = y; vertices[i++] = z+FZ;
        vertices[i++] = uv[0]+slice[0]; vertices[i++] = uv[1];
        vertices[i++] = (Grid.ShadowPLUSXS & shadows) > 0 ? Config.SHADE : lightval;

        // Returns i + 36; the array must have room for all 36 floats or the writes stop partway
        // with an ArrayIndexOutOfBoundsException.
        return i;

    }

    /**
     * x, y, z, u, v, darkness = 6 floats PER VERTEX
     * 6 vertices PER SIDE, 2 triangles
     */
    public static int generateVert(float[] vertices, int i,
                                   float lightval, int shadows, boolean FLIP,
                                   float x, float y, float z, int u, int v){

        float FY;
        // FLIP true puts the square at height y, the top of the wall span, and false puts it at
        // y-1, the bottom.
        if(FLIP){ FY = 0;} else {FY = -1;}

        float[] uv = new float[]{(float)u/Config.UVSLICES,(float)v/Config.UVSLICES};

        vertices[i++] = x; vertices[i++] = y+FY; vertices[i++] = z;
        vertices[i++] = uv[0]; vertices[i++] = uv[1];
        vertices[i++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval;

        // Triangles (x,z),(x+1,z+1),(x+1,z) and (x,z),(x+1,z+1),(x,z+1) cover the square across
        // the diagonal from (x,z) to (x+1,z+1).
        vertices[i++] = 1+x; vertices[i++] = y+FY; vertices[i++] = 1+z;
        vertices[i++] = uv[0]+slice[0]; vertices[i++] = uv[1]+slice[1];
        vertices[i++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = 1+x; vertices[i++] = y+FY; vertices[i++] = z;
        vertices[i++] = uv[0]+slice[0]; vertices[i++] = uv[1];
        vertices[i++] = (Grid.ShadowPLUSXS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = x; vertices[i++] = y+FY; vertices[i++] = z;
        vertices[i++] = uv[0]; vertices[i++] = uv[1];
        vertices[i++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = 1+x; vertices[i++] = y+FY; vertices[i++] = 1+z;
        vertices[i++] = uv[0]+slice[0]; vertices[i++] = uv[1]+slice[1];
        vertices[i++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval;

        vertices[i++] = x; vertices[i++] = y+FY; vertices[i++] = 1+z;
        vertices[i++] = uv[0]; vertices[i++] = uv[1]+slice[1];
        vertices[i++] = (Grid.ShadowPLUSYS & shadows) > 0 ? Config.SHADE : lightval;

        return i;

    }

    /**
     * x, y, z, u, v, darkness = 6 floats PER VERTEX
     * 6 vertices PER SIDE, 2 triangles
     */
    public static int generateSide(FloatBuffer vertices, int i,
                                   float lightval, int shadows, boolean FLIP,
                                   float x, float y, float z, int u, int v){

        float FX; float FZ;
        if(FLIP){ FX = 0; FZ = 1;} else {FX = 1; FZ = 0;}

        // The limit is raised to SIDE_SIZE+i before the position moves to i, because position(i)
        // throws if i is past the current limit; limit itself throws if SIDE_SIZE+i exceeds the
        // buffer's capacity.
        float[] uv = new float[]{(float)u/Config.UVSLICES,(float)v/Config.UVSLICES};

        ((Buffer) vertices).limit(Config.SIDE_SIZE+i);
        ((Buffer) vertices).position(i);

        if(vertices.limit() < Config.SIDE_SIZE+i){ ErrorHandler.exit("V"+vertices.limit()+" C:"+(Config.SIDE_SIZE+i));}

        vertices.put(x); vertices.put(y); vertices.put(z); vertices.put(uv[0]); vertices.put(uv[1]);
        vertices.put((Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(x+FX); vertices.put(y-1); vertices.put(z+FZ);
        vertices.put(uv[0]+slice[0]); vertices.put(uv[1]+slice[1]);
        vertices.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(x); vertices.put(y-1); vertices.put(z);
        vertices.put(uv[0]); vertices.put(uv[1]+slice[1]);
        vertices.put((Grid.ShadowPLUSYS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(x); vertices.put(y); vertices.put(z);
        vertices.put(uv[0]); vertices.put(uv[1]);
        vertices.put((Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(x+FX); vertices.put(y-1); vertices.put(z+FZ);
        vertices.put(uv[0]+slice[0]); vertices.put(uv[1]+slice[1]);
        vertices.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(x+FX); vertices.put(y); vertices.put(z+FZ);
        vertices.put(uv[0]+slice[0]); vertices.put(uv[1]);
        vertices.put((Grid.ShadowPLUSXS & shadows) > 0 ? Config.SHADE : lightval);

        // After the 36 puts the position is i + 36, so the caller can pass it straight back as the
        // next index.
        return vertices.position();

    }

    /**
     * x, y, z, u, v, darkness = 6 floats PER VERTEX
     * 6 vertices PER SIDE, 2 triangles
     */
    public static int generateVert(FloatBuffer vertices, int i,
                                   float lightval, int shadows, boolean FLIP,
                                   float x, float y, float z, int u, int v){

        float FY;
        if(FLIP){ FY = 0;} else {FY = -1;}

        float[] uv = new float[]{(float)u/Config.UVSLICES,(float)v/Config.UVSLICES};

        ((Buffer) vertices).limit(Config.SIDE_SIZE+i);
        ((Buffer) vertices).position(i);

        vertices.put(x); vertices.put(y+FY); vertices.put(z);
        vertices.put(uv[0]); vertices.put(uv[1]);
        vertices.put((Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(1+x); vertices.put(y+FY); vertices.put(1+z);
        vertices.put(uv[0]+slice[0]); vertices.put(uv[1]+slice[1]);
        vertices.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(1+x); vertices.put(y+FY); vertices.put(z);
        vertices.put(uv[0]+slice[0]); vertices.put(uv[1]);
        vertices.put((Grid.ShadowPLUSXS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(x); vertices.put(y+FY); vertices.put(z);
        vertices.put(uv[0]); vertices.put(uv[1]);
        vertices.put((Grid.ShadowZEROS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(1+x); vertices.put(y+FY); vertices.put(1+z);
        vertices.put(uv[0]+slice[0]); vertices.put(uv[1]+slice[1]);
        vertices.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.SHADE : lightval);

        vertices.put(x); vertices.put(y+FY); vertices.put(1+z);
        vertices.put(uv[0]); vertices.put(uv[1]+slice[1]);
        vertices.put((Grid.ShadowPLUSYS & shadows) > 0 ? Config.SHADE : lightval);

        return vertices.position();

    }

}
