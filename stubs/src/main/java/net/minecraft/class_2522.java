// Stand-in for Minecraft's NBT helpers (intermediary class_2522); not the real game. Reads the text form that the
// stand-in NBT classes write.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2522 {
    private class_2522() {}

    /** Parses a compound written in the NBT text form. */
    public static class_2487 method_10718(String text) throws CommandSyntaxException {
        Reader r = new Reader(text);
        class_2520 value = r.value();
        r.skip();
        if (!(value instanceof class_2487 c) || r.pos != text.length()) throw r.fail("Expected a compound");
        return c;
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static String key(String k) {
        return k.matches("[A-Za-z0-9._+-]+") ? k : quote(k);
    }

    private static final class Reader {
        final String s;
        int pos;

        Reader(String s) { this.s = s; }

        CommandSyntaxException fail(String why) { return new CommandSyntaxException(() -> why, s, pos); }

        void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        boolean eat(char c) { skip(); if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; } return false; }

        void expect(char c) throws CommandSyntaxException { if (!eat(c)) throw fail("Expected '" + c + "'"); }

        String word() throws CommandSyntaxException {
            skip();
            if (pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'')) {
                char q = s.charAt(pos++);
                StringBuilder b = new StringBuilder();
                while (pos < s.length() && s.charAt(pos) != q) {
                    char c = s.charAt(pos++);
                    if (c == '\\' && pos < s.length()) c = s.charAt(pos++);
                    b.append(c);
                }
                expect(q);
                return b.toString();
            }
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._+-".indexOf(s.charAt(pos)) >= 0)) pos++;
            if (start == pos) throw fail("Expected a value");
            return s.substring(start, pos);
        }

        class_2520 value() throws CommandSyntaxException {
            skip();
            if (eat('{')) {
                class_2487 c = new class_2487();
                if (eat('}')) return c;
                do { String k = word(); expect(':'); c.method_10566(k, value()); } while (eat(','));
                expect('}');
                return c;
            }
            if (eat('[')) {
                class_2499 l = new class_2499();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            boolean quoted = pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'');
            String w = word();
            if (quoted) return class_2519.method_23256(w);
            if (w.equals("true") || w.equals("false")) return new class_2481((byte) (w.equals("true") ? 1 : 0));
            try {
                char last = Character.toLowerCase(w.charAt(w.length() - 1));
                String n = w.substring(0, w.length() - 1);
                switch (last) {
                    case 'b': return new class_2481(Byte.parseByte(n));
                    case 's': return new class_2514.Value(Short.parseShort(n), (byte) 2);
                    case 'l': return new class_2514.Value(Long.parseLong(n), (byte) 4);
                    case 'f': return new class_2514.Value(Float.parseFloat(n), (byte) 5);
                    case 'd': return new class_2514.Value(Double.parseDouble(n), (byte) 6);
                    default:
                }
                if (w.matches("-?\\d+")) return new class_2514.Value(Integer.parseInt(w), (byte) 3);
                return new class_2514.Value(Double.parseDouble(w), (byte) 6);
            } catch (NumberFormatException e) {
                return class_2519.method_23256(w);
            }
        }
    }
}
