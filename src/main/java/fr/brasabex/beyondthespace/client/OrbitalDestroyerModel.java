/*
 * Loads a packed quad mesh once, when the class initializes, and draws it with the tessellator
 * inside a saved GL attribute scope. Each pass walks the whole mesh and emits only the vertices
 * whose material tag matches it: tag 0 is opaque, tag 2 alpha-blended and tag 1 additive. Depth is
 * written only in the opaque pass, so later passes are depth-tested against the hull without
 * hiding one another.
 */
package fr.brasabex.beyondthespace.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Petit croiseur autonome rendu en trois passes : coque opaque,
 * surfaces translucides, puis lumières additives seules lorsque
 * seule l’émission est demandée. */
public final class OrbitalDestroyerModel {
    /**
     * Floats per vertex: x, y, z, packed RGB and material tag.
     */
    private static final int STRIDE = 5;
    private static final float[] MESH = loadMesh();

    private OrbitalDestroyerModel() {}

    public static void prepare() {}

    public static void render(boolean emissionOnly) {
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // With emissionOnly set, drawing starts at pass 2 and sends only the additive tag-1
            // vertices.
            for (int pass = emissionOnly ? 2 : 0; pass < 3; pass++) {
                int wantedTag = pass == 0 ? 0 : pass == 1 ? 2 : 1;
                GL11.glDepthMask(pass == 0);
                if (pass == 1) {
                    GL11.glEnable(GL11.GL_BLEND);
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA,
                            GL11.GL_ONE_MINUS_SRC_ALPHA);
                } else if (pass == 2) {
                    GL11.glEnable(GL11.GL_BLEND);
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                } else {
                    GL11.glDisable(GL11.GL_BLEND);
                }
                BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
                b.func_181668_a(GL11.GL_QUADS,
                        DefaultVertexFormats.field_181706_f);
                for (int i = 0; i < MESH.length; i += STRIDE) {
                    int tag = (int) MESH[i + 4];
                    if (tag == wantedTag) {
                        // Every vertex in a pass shares one alpha and is passed along with its own
                        // packed colour.
                        float alpha = pass == 1 ? 0.3137255F
                                : pass == 2 ? 0.4F : 1.0F;
                        EffectMesh.vertex(b, MESH[i], MESH[i + 1], MESH[i + 2],
                                (int) MESH[i + 3], alpha);
                    }
                }
                Tessellator.func_178181_a().func_78381_a();
            }
        } finally {
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            // The active texture unit is set back after the attribute pop.
            GL13.glActiveTexture(activeTexture);
        }
    }

    private static float[] loadMesh() {
        try (InputStream stream = OrbitalDestroyerModel.class.getResourceAsStream(
                "/assets/beyondthespace/models/orbital_destroyer.mesh")) {
            if (stream == null) throw new IOException("Missing orbital destroyer mesh");
            DataInputStream in = new DataInputStream(stream);
            // The header must equal a fixed magic number. A short read throws EOFException, which
            // is an IOException, so a truncated file fails the same way as a malformed one.
            if (in.readInt() != 0x534F4431) throw new IOException("Invalid orbital destroyer mesh");
            int count = in.readInt();
            // Vertices come in fours, one set per quad, and are capped at 100000; a count of 8
            // allocates 40 floats.
            if (count <= 0 || count % 4 != 0 || count > 100_000)
                throw new IOException("Invalid destroyer vertex count");
            float[] mesh = new float[count * STRIDE];
            for (int i = 0; i < mesh.length; i += STRIDE) {
                mesh[i] = in.readFloat();
                mesh[i + 1] = in.readFloat();
                mesh[i + 2] = in.readFloat();
                // Colours are kept in a float, and any 24-bit RGB value converts exactly.
                mesh[i + 3] = in.readInt();
                mesh[i + 4] = in.readUnsignedByte();
                // A tag above 2 would match no pass, so it is rejected.
                if (mesh[i + 4] > 2.0F)
                    throw new IOException("Invalid autonomous ship material tag");
            }
            return mesh;
        } catch (IOException exception) {
            // Because MESH is filled by a static initializer, this exception makes class
            // initialization fail.
            throw new IllegalStateException("Cannot load orbital destroyer", exception);
        }
    }
}
