// Stand-in for Minecraft's sound instance (not the real thing): what a played sound reports about
// itself.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    class_1146 method_4783(class_1144 manager);

    class_1111 method_4776();

    class_3419 method_4774();

    boolean method_4786();

    boolean method_4787();

    int method_4780();

    float method_4781();

    float method_4782();

    double method_4784();

    double method_4779();

    double method_4778();

    class_1114 method_4777();

    enum class_1114 {
        field_5478, field_5476
    }
}
