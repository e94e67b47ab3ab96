// Stand-in for the game's class (see README: stubs/): parses text NBT (SNBT), the form Tag.toString() writes.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        Tag tag = parser.readValue();
        parser.skipWhitespace();
        if (parser.cursor != text.length()) {
            throw parser.error("Trailing data found");
        }
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw parser.error("Expected compound tag");
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(new LiteralMessage(message), text, cursor);
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private char peek() {
        return cursor < text.length() ? text.charAt(cursor) : '\0';
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        char c = peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readListOrArray();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        String word = readUnquoted();
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        return typed(word);
    }

    private Tag typed(String word) {
        String lower = word.toLowerCase(java.util.Locale.ROOT);
        if (lower.equals("true")) {
            return ByteTag.ONE;
        }
        if (lower.equals("false")) {
            return ByteTag.ZERO;
        }
        try {
            char suffix = lower.charAt(lower.length() - 1);
            String body = word.substring(0, word.length() - 1);
            switch (suffix) {
                case 'b':
                    if (INTEGER.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body));
                    break;
                case 's':
                    if (INTEGER.matcher(body).matches()) return ShortTag.valueOf(Short.parseShort(body));
                    break;
                case 'l':
                    if (INTEGER.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body));
                    break;
                case 'f':
                    if (DOUBLE.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body));
                    break;
                case 'd':
                    if (DOUBLE.matcher(body).matches()) return DoubleTag.valueOf(Double.parseDouble(body));
                    break;
                default:
                    break;
            }
            if (INTEGER.matcher(word).matches()) {
                return IntTag.valueOf(Integer.parseInt(word));
            }
            if (DOUBLE.matcher(word).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException ignored) {
            // falls through to a string
        }
        return StringTag.valueOf(word);
    }

    private String readUnquoted() {
        int start = cursor;
        while (cursor < text.length()) {
            char c = text.charAt(cursor);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c == '_' || c == '-' || c == '.' || c == '+')) {
                break;
            }
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            // Any character after a backslash is kept as it stands here, so \n yields a plain n;
            // the game's parser instead rejects or decodes escapes other than a quote or
            // backslash.
            if (c == '\\') {
                if (cursor >= text.length()) {
                    break;
                }
                out.append(text.charAt(cursor++));
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        char c = peek();
        String key = c == '"' || c == '\'' ? readQuoted() : readUnquoted();
        if (key.isEmpty() && c != '"' && c != '\'') {
            throw error("Expected key");
        }
        return key;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag compound = new CompoundTag();
        skipWhitespace();
        while (peek() != '}') {
            String key = readKey();
            expect(':');
            compound.put(key, readValue());
            skipWhitespace();
            if (peek() == ',') {
                cursor++;
                skipWhitespace();
            } else if (peek() != '}') {
                throw error("Expected '}'");
            }
        }
        cursor++;
        return compound;
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        skipWhitespace();
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            char kind = text.charAt(cursor);
            cursor += 2;
            List<Number> values = new ArrayList<>();
            skipWhitespace();
            while (peek() != ']') {
                Tag value = readValue();
                values.add(value.asNumber().orElseThrow(() -> error("Expected number in array")));
                skipWhitespace();
                if (peek() == ',') {
                    cursor++;
                    skipWhitespace();
                } else if (peek() != ']') {
                    throw error("Expected ']'");
                }
            }
            cursor++;
            return switch (kind) {
                case 'B' -> {
                    byte[] data = new byte[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
                    yield new ByteArrayTag(data);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        while (peek() != ']') {
            list.add(readValue());
            skipWhitespace();
            if (peek() == ',') {
                cursor++;
                skipWhitespace();
            } else if (peek() != ']') {
                throw error("Expected ']'");
            }
        }
        cursor++;
        return list;
    }
}
