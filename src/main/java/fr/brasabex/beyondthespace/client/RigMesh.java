/*
 * Builds lit solid geometry and unlit glow geometry for one render pass into a BufferBuilder,
 * placed by a current affine transform. Callers nest push, translate, rotateX/Y/Z, scale and pop
 * around draw calls; every box, prism, ring and quad call reduces to face, which maps four local
 * corners through point and writes one quad of vertices with EffectMesh.vertex. Non-glow faces are
 * shaded with level and shade from a normal computed in transformed space. The transform state m
 * and its save stack are shared by every draw call, so each push must be matched by a later pop.
 */
package fr.brasabex.beyondthespace.client;

import net.minecraft.client.renderer.BufferBuilder;

/**
 * Transformed box, prism, ring and quad geometry written through {@link EffectMesh}.
 *
 * <p>It owns the affine {@code push}/{@code translate}/{@code rotate}/{@code scale}/{@code pop}
 * current transform. Direction-lit prisms/boxes are only drawn on the non-emissive pass, glow
 * geometry only on the emissive pass; a call is skipped when the mesh is the other layer.
 */
final class RigMesh {
  /**
   * Already close to unit length (about 1.0009), but normalized so level can treat its dot product
   * as a cosine.
   */
  private static final double[] LIGHT = normalize(0.38, 0.82, 0.43);

  private static final double TAU = Math.PI * 2.0;

  private final BufferBuilder buffer;
  private final boolean emissive;
  private final double[] light;
  /**
   * Saved copies of m for push/pop; with 24 slots, at most 24 pushes may be outstanding before an
   * array index error.
   */
  private final double[][] stack = new double[24][];
  /**
   * Row-major 3x4 affine matrix: indices 0-2, 4-6 and 8-10 are the linear part, 3, 7 and 11 the
   * translation; starts as identity.
   */
  private double[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
  private int depth;

  RigMesh(BufferBuilder buffer, boolean emissive) {
    this(buffer, emissive, LIGHT);
  }

  RigMesh(BufferBuilder buffer, boolean emissive, double[] light) {
    this.buffer = buffer;
    this.emissive = emissive;
    // Normalized again because the caller's vector may not be unit length; normalize returns a new
    // array, so later edits to the argument have no effect.
    this.light = normalize(light[0], light[1], light[2]);
  }

  boolean emissive() {
    return emissive;
  }

  void push() {
    // Cloned because multiply and translate edit m in place and would otherwise change the saved
    // copy.
    stack[depth++] = m.clone();
  }

  void pop() {
    m = stack[--depth];
  }

  void translate(double x, double y, double z) {
    // The offset is taken in the local frame: after rotateY(PI/2), translate(1, 0, 0) adds 0 to
    // m[3] and -1 to m[11], moving world z by -1.
    m[3] += m[0] * x + m[1] * y + m[2] * z;
    m[7] += m[4] * x + m[5] * y + m[6] * z;
    m[11] += m[8] * x + m[9] * y + m[10] * z;
  }

  void rotateX(double a) {
    // multiply post-multiplies (m = m * R), so a rotation acts on points before every transform
    // applied earlier.
    multiply(1, 0, 0, 0, Math.cos(a), -Math.sin(a), 0, Math.sin(a), Math.cos(a));
  }

  void rotateY(double a) {
    multiply(Math.cos(a), 0, Math.sin(a), 0, 1, 0, -Math.sin(a), 0, Math.cos(a));
  }

  void rotateZ(double a) {
    multiply(Math.cos(a), -Math.sin(a), 0, Math.sin(a), Math.cos(a), 0, 0, 0, 1);
  }

  void scale(double s) {
    multiply(s, 0, 0, 0, s, 0, 0, 0, s);
  }

  double[] point(double x, double y, double z) {
    return new double[] {
      m[0] * x + m[1] * y + m[2] * z + m[3],
      m[4] * x + m[5] * y + m[6] * z + m[7],
      m[8] * x + m[9] * y + m[10] * z + m[11],
    };
  }

  double[] direction(double x, double y, double z) {
    // Only the linear part is applied, so translation is ignored, and the result is rescaled to
    // unit length, which undoes uniform scale.
    double[] d = {
      m[0] * x + m[1] * y + m[2] * z,
      m[4] * x + m[5] * y + m[6] * z,
      m[8] * x + m[9] * y + m[10] * z,
    };
    double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
    d[0] /= length;
    d[1] /= length;
    d[2] /= length;
    return d;
  }

  void box(
      double x0,
      double y0,
      double z0,
      double x1,
      double y1,
      double z1,
      int rgb) {
    if (emissive) return;
    boxFaces(x0, y0, z0, x1, y1, z1, rgb, 1.0f, false);
  }

  void glowBox(
      double x0,
      double y0,
      double z0,
      double x1,
      double y1,
      double z1,
      int rgb,
      float alpha) {
    // Glow alpha is clamped to at most 1, and non-positive alpha draws nothing.
    if (!emissive || alpha <= 0.0f) return;
    boxFaces(x0, y0, z0, x1, y1, z1, rgb, Math.min(1.0f, alpha), true);
  }

  /**
   * Frustum along local x from x0 (radius r0) to x1 (radius r1), split into sides segments around
   * the yz plane starting at angle phase.
   */
  void prism(double x0, double x1, double r0, double r1, int sides, double phase, int rgb, boolean caps) {
    if (emissive) return;
    prismFaces(x0, x1, r0, r1, sides, phase, rgb, 1.0f, caps, false);
  }

  void glowPrism(double x0, double x1, double r0, double r1, int sides, double phase, int rgb, float alpha) {
    if (!emissive || alpha <= 0.0f) return;
    prismFaces(x0, x1, r0, r1, sides, phase, rgb, Math.min(1.0f, alpha), false, true);
  }

  void ring(double x, double width, double inner, double outer, int sides, double phase, int rgb) {
    if (emissive) return;
    ringFaces(x, width, inner, outer, sides, phase, rgb, 1.0f, false, 0, 0);
  }

  void notchedRing(double x, double width, double inner, double outer, int sides, double phase, int rgb, int alternate) {
    if (emissive) return;
    // Period 2 gives the alternate colour to even segments: with 8 sides, segments 0, 2, 4 and 6
    // use alternate.
    ringFaces(x, width, inner, outer, sides, phase, rgb, 1.0f, false, alternate, 2);
  }

  void glowRing(double x, double width, double inner, double outer, int sides, double phase, int rgb, float alpha) {
    if (!emissive || alpha <= 0.0f) return;
    ringFaces(x, width, inner, outer, sides, phase, rgb, Math.min(1.0f, alpha), true, 0, 0);
  }

  void quad(double[] a, double[] b, double[] c, double[] d, double hx, double hy, double hz, int rgb) {
    if (emissive) return;
    // The corners are local points; (hx, hy, hz) is only a hint that orients the computed normal
    // for shading.
    face(a, b, c, d, hx, hy, hz, rgb, 1.0f, false);
  }

  void glowQuad(double[] a, double[] b, double[] c, double[] d, int rgb, float alpha) {
    if (!emissive || alpha <= 0.0f) return;
    face(a, b, c, d, 0.0, 1.0, 0.0, rgb, Math.min(1.0f, alpha), true);
  }

  private void boxFaces(
      double x0,
      double y0,
      double z0,
      double x1,
      double y1,
      double z1,
      int rgb,
      float alpha,
      boolean glow) {
    // Each corner name gives per axis whether it takes the 0 or the 1 coordinate.
    double[] p000 = {x0, y0, z0};
    double[] p100 = {x1, y0, z0};
    double[] p110 = {x1, y1, z0};
    double[] p010 = {x0, y1, z0};
    double[] p001 = {x0, y0, z1};
    double[] p101 = {x1, y0, z1};
    double[] p111 = {x1, y1, z1};
    double[] p011 = {x0, y1, z1};

    face(p000, p001, p011, p010, -1, 0, 0, rgb, alpha, glow);
    face(p100, p110, p111, p101, 1, 0, 0, rgb, alpha, glow);
    face(p000, p100, p101, p001, 0, -1, 0, rgb, alpha, glow);
    face(p010, p011, p111, p110, 0, 1, 0, rgb, alpha, glow);
    face(p000, p010, p110, p100, 0, 0, -1, rgb, alpha, glow);
    face(p001, p101, p111, p011, 0, 0, 1, rgb, alpha, glow);
  }

  private void prismFaces(
      double x0,
      double x1,
      double r0,
      double r1,
      int sides,
      double phase,
      int rgb,
      float alpha,
      boolean caps,
      boolean glow) {
    for (int i = 0; i < sides; i++) {
      // Segment i spans angles a to b; with 4 sides and phase 0, segment 1 spans PI/2 to PI and
      // mid, 3PI/4, sets its outward hint.
      double a = phase + TAU * i / sides;
      double b = phase + TAU * (i + 1) / sides;
      double mid = (a + b) / 2.0;
      double[] p0 = {x0, Math.cos(a) * r0, Math.sin(a) * r0};
      double[] p1 = {x1, Math.cos(a) * r1, Math.sin(a) * r1};
      double[] p2 = {x1, Math.cos(b) * r1, Math.sin(b) * r1};
      double[] p3 = {x0, Math.cos(b) * r0, Math.sin(b) * r0};
      face(p0, p1, p2, p3, 0, Math.cos(mid), Math.sin(mid), rgb, alpha, glow);
      if (caps) {
        double[] c0 = {x0, 0.0, 0.0};
        double[] c1 = {x1, 0.0, 0.0};
        // Each cap is a triangle sent as a quad with its last vertex repeated, fanning from the
        // axis centre, one per side at each end.
        face(c0, p0, p3, p3, -1, 0, 0, rgb, alpha, glow);
        face(c1, p2, p1, p1, 1, 0, 0, rgb, alpha, glow);
      }
    }
  }

  private void ringFaces(
      double x,
      double width,
      double inner,
      double outer,
      int sides,
      double phase,
      int rgb,
      float alpha,
      boolean glow,
      int alternate,
      int period) {
    double xa = x;
    double xb = x + width;
    for (int i = 0; i < sides; i++) {
      double a = phase + TAU * i / sides;
      double b = phase + TAU * (i + 1) / sides;
      double mid = (a + b) / 2.0;
      double ca = Math.cos(a), sa = Math.sin(a);
      double cb = Math.cos(b), sb = Math.sin(b);
      // Period 0 (plain and glow rings) always keeps rgb.
      int color = period > 0 && i % period == 0 ? alternate : rgb;

      double[] oa0 = {xa, ca * outer, sa * outer};
      double[] ob0 = {xa, cb * outer, sb * outer};
      double[] oa1 = {xb, ca * outer, sa * outer};
      double[] ob1 = {xb, cb * outer, sb * outer};
      double[] ia0 = {xa, ca * inner, sa * inner};
      double[] ib0 = {xa, cb * inner, sb * inner};
      double[] ia1 = {xb, ca * inner, sa * inner};
      double[] ib1 = {xb, cb * inner, sb * inner};

      // Each segment emits outer wall, inner wall with a reversed hint so it shades facing the
      // axis, and the two flat ends at xa and xb.
      face(oa0, oa1, ob1, ob0, 0, Math.cos(mid), Math.sin(mid), color, alpha, glow);
      face(ia0, ib0, ib1, ia1, 0, -Math.cos(mid), -Math.sin(mid), color, alpha, glow);
      face(oa0, ob0, ib0, ia0, -1, 0, 0, color, alpha, glow);
      face(oa1, ia1, ib1, ob1, 1, 0, 0, color, alpha, glow);
    }
  }

  private void face(
      double[] a,
      double[] b,
      double[] c,
      double[] d,
      double hx,
      double hy,
      double hz,
      int rgb,
      float alpha,
      boolean glow) {
    double[] pa = point(a[0], a[1], a[2]);
    double[] pb = point(b[0], b[1], b[2]);
    double[] pc = point(c[0], c[1], c[2]);
    double[] pd = point(d[0], d[1], d[2]);
    int color = rgb;
    if (!glow) {
      // Shade by the face normal, flipped to agree with the transformed hint direction.
      double ux = pc[0] - pa[0];
      double uy = pc[1] - pa[1];
      double uz = pc[2] - pa[2];
      double vx = pd[0] - pb[0];
      double vy = pd[1] - pb[1];
      double vz = pd[2] - pb[2];
      double nx = uy * vz - uz * vy;
      double ny = uz * vx - ux * vz;
      double nz = ux * vy - uy * vx;
      double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
      double[] hint = direction(hx, hy, hz);
      // Collapsed faces, where the cross product is near zero, fall back to the transformed hint.
      if (length < 1.0e-12) {
        nx = hint[0];
        ny = hint[1];
        nz = hint[2];
        length = 1.0;
      }
      nx /= length;
      ny /= length;
      nz /= length;
      // Flipping toward the hint makes shading independent of the corner winding order.
      if (nx * hint[0] + ny * hint[1] + nz * hint[2] < 0.0) {
        nx = -nx;
        ny = -ny;
        nz = -nz;
      }
      color = shade(rgb, level(this.light, nx, ny, nz));
    }
    // One quad of four vertices per face, in a, b, c, d order.
    EffectMesh.vertex(buffer, pa[0], pa[1], pa[2], color, alpha);
    EffectMesh.vertex(buffer, pb[0], pb[1], pb[2], color, alpha);
    EffectMesh.vertex(buffer, pc[0], pc[1], pc[2], color, alpha);
    EffectMesh.vertex(buffer, pd[0], pd[1], pd[2], color, alpha);
  }

  private void multiply(
      double a,
      double b,
      double c,
      double d,
      double e,
      double f,
      double g,
      double h,
      double i) {
    double[] r = m;
    // Only the 3x3 linear part changes; the translation column stays because the right-hand matrix
    // has no translation.
    double r00 = r[0] * a + r[1] * d + r[2] * g;
    double r01 = r[0] * b + r[1] * e + r[2] * h;
    double r02 = r[0] * c + r[1] * f + r[2] * i;
    double r10 = r[4] * a + r[5] * d + r[6] * g;
    double r11 = r[4] * b + r[5] * e + r[6] * h;
    double r12 = r[4] * c + r[5] * f + r[6] * i;
    double r20 = r[8] * a + r[9] * d + r[10] * g;
    double r21 = r[8] * b + r[9] * e + r[10] * h;
    double r22 = r[8] * c + r[9] * f + r[10] * i;
    r[0] = r00;
    r[1] = r01;
    r[2] = r02;
    r[4] = r10;
    r[5] = r11;
    r[6] = r12;
    r[8] = r20;
    r[9] = r21;
    r[10] = r22;
  }

  static double level(double[] light, double nx, double ny, double nz) {
    double diffuse = Math.max(0.0, nx * light[0] + ny * light[1] + nz * light[2]);
    // Ambient 0.34, diffuse up to 0.62 and an up-facing term up to 0.12, so values run from 0.34
    // to 1.08; a normal of (0, 1, 0) under the default light gives about 0.34 + 0.508 + 0.12 =
    // 0.968.
    return 0.34 + 0.62 * diffuse + 0.12 * (ny * 0.5 + 0.5);
  }

  static int shade(int rgb, double value) {
    // Capped at 255 because level can exceed 1: channel 0xFF times 1.08 is about 275, stored as
    // 255; bits above 24 of rgb are dropped.
    int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * value);
    int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * value);
    int b = (int) Math.min(255, (rgb & 0xFF) * value);
    return (r << 16) | (g << 8) | b;
  }

  static int mix(int from, int to, double t) {
    // t is clamped to [0, 1] and channels are truncated: mixing 0x000000 toward 0xFF0000 at 0.5
    // gives red 127.
    t = Math.max(0.0, Math.min(1.0, t));
    int r = (int) (((from >> 16) & 0xFF) * (1.0 - t) + ((to >> 16) & 0xFF) * t);
    int g = (int) (((from >> 8) & 0xFF) * (1.0 - t) + ((to >> 8) & 0xFF) * t);
    int b = (int) ((from & 0xFF) * (1.0 - t) + (to & 0xFF) * t);
    return (r << 16) | (g << 8) | b;
  }

  private static double[] normalize(double x, double y, double z) {
    double length = Math.sqrt(x * x + y * y + z * z);
    return new double[] {x / length, y / length, z / length};
  }
}
