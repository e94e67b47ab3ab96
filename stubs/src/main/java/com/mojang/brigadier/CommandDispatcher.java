// Stand-in for Mojang's brigadier (not served by any registry; see README: stubs/): holds the registered command tree
// and runs a typed command line: walks the tree word by word (a matching literal is taken before arguments),
// skips nodes the source may not use, converts and range-checks arguments, and runs the command of the last node.
// Unknown commands, bad arguments and incomplete lines come back as CommandSyntaxException.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command to the tree (merged with an earlier command of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line for the source and runs the matched command; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parse.error != null) {
            throw parse.error;
        }
        // Runs the command straight away; brigadier's execute also follows redirects and forks and
        // reports each result to a result consumer, and this stub has none of these.
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    private record Parse<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    /** Parses what follows the node (which has just been read up to the reader's cursor). */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader input, S source, Map<String, Object> arguments) {
        if (!input.canRead()) {
            if (node.getCommand() != null) {
                return new Parse<>(node.getCommand(), arguments, null);
            }
            return failure(input, node == root ? "Unknown command" : "Unknown or incomplete command");
        }
        StringReader reader = copy(input);
        if (node != root) {
            if (reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                return failure(reader, "Expected whitespace to end one argument, but found trailing data");
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : relevantChildren(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader childReader = copy(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            Parse<S> result;
            try {
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    childArguments.put(argument.getName(), argument.getType().parse(childReader));
                } else {
                    childReader.setCursor(start + child.getName().length());
                }
                if (childReader.canRead() && childReader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.create(childReader,
                            "Expected whitespace to end one argument, but found trailing data");
                }
                result = parseNodes(child, childReader, source, childArguments);
            } catch (CommandSyntaxException e) {
                result = new Parse<>(null, null, e);
            }
            if (result.error == null) {
                return result;
            }
            if (best == null || result.error.getCursor() > best.getCursor()) {
                best = result.error;
            }
        }
        if (best != null) {
            return new Parse<>(null, null, best);
        }
        reader.setCursor(start);
        return failure(reader, node == root ? "Unknown command" : "Incorrect argument for command");
    }

    /** The literal child naming the next word if there is one, else the argument children. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int end = rest.indexOf(ARGUMENT_SEPARATOR_CHAR);
        CommandNode<S> literal = node.getChild(end < 0 ? rest : rest.substring(0, end));
        if (literal instanceof LiteralCommandNode<S>) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> child instanceof ArgumentCommandNode<S, ?>).toList();
    }

    private static StringReader copy(StringReader reader) {
        StringReader copy = new StringReader(reader.getString());
        copy.setCursor(reader.getCursor());
        return copy;
    }

    private static <S> Parse<S> failure(StringReader reader, String message) {
        return new Parse<>(null, null, CommandSyntaxException.create(reader, message));
    }
}
