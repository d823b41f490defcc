// Stand-in for Chunk Templates' com.x5.template.Chunk (not served on any registry reachable
// here): set() and rendering by toString(), with a small subset of the tag syntax.
package com.x5.template;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template with values. Rendering replaces {$name} with the value set for name (empty when
 * unset) and {$name.field} with a public field of it; {% loop in $list as $item %}..{% endloop %}
 * repeats its body for each element of an Iterable value (loops do not nest).
 */
public class Chunk {
    private static final Pattern LOOP =
            Pattern.compile("\\{% *loop in \\$(\\w+) as \\$(\\w+) *%\\}(.*?)\\{% *endloop *%\\}", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("\\{\\$(\\w+)(?:\\.(\\w+))?\\}");
    private final String mTemplate;
    private final Map<String, Object> mValues = new HashMap<>();

    Chunk(String template) {
        mTemplate = template;
    }

    public void set(String name, Object value) {
        mValues.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        Matcher loop = LOOP.matcher(mTemplate);
        int last = 0;
        while (loop.find()) {
            out.append(fill(mTemplate.substring(last, loop.start()), mValues));
            Object list = mValues.get(loop.group(1));
            if (list instanceof Iterable) {
                Map<String, Object> scope = new HashMap<>(mValues);
                for (Object item : (Iterable<?>) list) {
                    scope.put(loop.group(2), item);
                    out.append(fill(loop.group(3), scope));
                }
            }
            last = loop.end();
        }
        out.append(fill(mTemplate.substring(last), mValues));
        return out.toString();
    }

    private static String fill(String text, Map<String, Object> values) {
        StringBuffer out = new StringBuffer();
        Matcher tag = TAG.matcher(text);
        while (tag.find()) {
            Object value = values.get(tag.group(1));
            if (value != null && tag.group(2) != null) {
                try {
                    value = value.getClass().getField(tag.group(2)).get(value);
                } catch (ReflectiveOperationException e) {
                    value = null;
                }
            }
            // Unset values give empty text; Chunk itself leaves an unresolved tag in the output as
            // written.
            tag.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        tag.appendTail(out);
        return out.toString();
    }
}
