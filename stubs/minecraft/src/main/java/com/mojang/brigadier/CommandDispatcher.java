// Stand-in for brigadier's CommandDispatcher: the command tree, parsing a line down it and running the
// command at its end. Literals are tried before arguments; a branch that fails is backed out of.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, null);

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses and runs one command line (no leading slash). */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parsed<S> parsed = parse(root, new StringReader(input), source, new LinkedHashMap<>(), errors, true);
        if (parsed == null) {
            if (!errors.isEmpty()) throw errors.get(errors.size() - 1);
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, input.length());
        }
        // Redirects and forks are not followed, unlike in brigadier. The one command found runs
        // once and its value is returned.
        return parsed.command.run(new CommandContext<>(source, input, parsed.arguments));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {}

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
                            List<CommandSyntaxException> errors, boolean atRoot) {
        if (!reader.canRead()) {
            if (node.getCommand() != null && !atRoot) return new Parsed<>(node.getCommand(), args);
            errors.add(new CommandSyntaxException("Unknown or incomplete command, see below for error",
                    reader.getString(), reader.getCursor()));
            return null;
        }
        int start = reader.getCursor();
        if (!atRoot) {
            if (reader.peek() != ' ') {
                errors.add(CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data"));
                return null;
            }
            reader.skip();
        }
        int begin = reader.getCursor();
        List<CommandNode<S>> children = new ArrayList<>();
        node.getChildren().stream().filter(CommandNode::isLiteral).forEach(children::add);
        node.getChildren().stream().filter(c -> !c.isLiteral()).forEach(children::add);
        // A matching literal does not shut out its argument siblings here: when its branch fails,
        // the arguments are tried next. Brigadier considers only the matching literal.
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            reader.setCursor(begin);
            Map<String, Object> nextArgs = new LinkedHashMap<>(args);
            if (child.isLiteral()) {
                String word = reader.readWord();
                if (!word.equals(child.getName())) continue;
            } else {
                try {
                    nextArgs.put(child.getName(), child.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    errors.add(CommandSyntaxException.at(reader, "Incorrect argument for command"));
                    continue;
                }
            }
            Parsed<S> parsed = parse(child, reader, source, nextArgs, errors, false);
            if (parsed != null) return parsed;
        }
        reader.setCursor(start);
        if (errors.isEmpty()) {
            errors.add(new CommandSyntaxException(atRoot ? "Unknown or incomplete command, see below for error"
                    : "Incorrect argument for command", reader.getString(), begin));
        }
        return null;
    }
}
