// Stand-in of the host (Minecraft 1.12.2): an entity's value of one attribute.
package net.minecraft.entity.ai.attributes;

public interface IAttributeInstance {
    double func_111126_e();

    void func_111128_a(double baseValue);

    /** The plain implementation: the value is the base value. */
    final class Simple implements IAttributeInstance {
        private double base;

        public Simple(IAttribute attribute) { base = attribute.getDefaultValue(); }

        @Override public double func_111126_e() { return base; }
        @Override public void func_111128_a(double baseValue) { base = baseValue; }
    }
}
