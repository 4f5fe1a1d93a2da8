/*
 * Wraps a condition element and reads its name and value attributes, taking the path from fullpath
 * when present and otherwise from path. nodesToQualifiedNames turns condition node lists, such as
 * those loadConditions stores, into "path.name" strings.
 */
package de.belsavo.itep;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

class Condition {
    private final String name;
    private final String path;
    private final String state;

    /**
     * The name, value and at least one of the path attributes must be present.
     */
    Condition(Node node) {
        this.name = node.getAttributes().getNamedItem("name").getNodeValue();
        Node fullpath = node.getAttributes().getNamedItem("fullpath");
        this.path = fullpath != null ? fullpath.getNodeValue() : node.getAttributes().getNamedItem("path").getNodeValue();
        this.state = node.getAttributes().getNamedItem("value").getNodeValue();
    }

    String name() {
        return this.name;
    }

    String path() {
        return this.path;
    }

    /**
     * For example, path "Sys.Door" and name "Open" give "Sys.Door.Open".
     */
    String qualifiedName() {
        return this.path + "." + this.name;
    }

    String state() {
        return this.state;
    }

    @Override
    public String toString() {
        return String.format("Condition(%s, %s)", this.name, this.state);
    }

    static List<String> nodesToQualifiedNames(List<Node> conditionNodes) {
        List<String> names = new ArrayList<>();
        for (Node node : conditionNodes) {
            names.add(new Condition(node).qualifiedName());
        }
        return names;
    }
}
