/*
 * Assembles everything for one creation request from two ingredients. A single reference query
 * string drives the reference code, library cards, images and approved examples, as well as the
 * ids recorded in the context. A continuation request, marked by non-null wish rules, narrows the
 * query to the second ingredient, drops PROTECTED MEMBERS lines from the instructions and requires
 * a keeperLine in the output.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

/**
 * Instructions, input, output schema, reference images and the ids of the
 * references used for one creation request.
 */
record CreationPrompt(String instructions, String input, JsonObject schema,
                      JsonObject referenceContext,
                      List<ReferenceImages.Image> images) {
    static CreationPrompt build(Discovery.Ingredient first, Discovery.Ingredient second, String additionalRequest,
                                String sanitizedWishRules,
                                OpenAIProvider.Settings settings, Path root) {
        boolean continuation = sanitizedWishRules != null;
        // Example: the request "glowing" with ingredients Iron and Feather gives "glowing Iron
        // Feather", while a continuation with the same ingredients gives just "Feather".
        String references = continuation ? second.name()
                : String.join(" ", additionalRequest == null ? "" : additionalRequest,
                first.name(), second.name());
        ReferenceCode.Bundle code = ReferenceCode.forRequest(root, references);
        String instructions = ScriptedDesign.instructions() + "\n"
                + HeldFrame.instructions() + AstraPixels.rules(true)
                + "\n" + ApiCheatSheet.text();
        // The (?m) flag anchors ^ at every line start, so each line that begins with optional
        // whitespace and PROTECTED MEMBERS: is removed together with its line break.
        if (continuation)
            instructions = instructions.replaceAll(
                    "(?m)^\\s*PROTECTED MEMBERS:.*\\R?", "");
        // The wish rules follow the design inputs only on continuation. When referenceMode is
        // "full", null is passed to AstraPixels.references in place of the query.
        String input = ScriptedDesign.inputs(first, second, additionalRequest)
                + (continuation ? "\n" + sanitizedWishRules : "")
                + "\n" + AstraPixels.references(root,
                        settings.referenceMode.equals("full") ? null : references)
                + "\n" + ReferenceLibrary.forRequest(references)
                + "\n" + PlayerApprovedExamples.forRequest(references)
                + "\n" + code.text();
        JsonObject schema = AstraPixels.withPixels(ScriptedDesign.schema(), true);
        // The added keeperLine is a string of at most 220 characters and is marked required. This
        // assumes the schema already has a properties object and a required array.
        if (continuation) {
            JsonObject line = new JsonObject();
            line.addProperty("type", "string");
            line.addProperty("maxLength", 220);
            schema.getAsJsonObject("properties").add("keeperLine", line);
            schema.getAsJsonArray("required").add("keeperLine");
        }
        // The images are fetched once, so the images sent and the image_ids recorded come from the
        // same list.
        List<ReferenceImages.Image> images = ReferenceImages.forRequest(root, references);

        JsonObject context = new JsonObject();
        // Only the reference query is hashed, not the full input.
        context.addProperty("query_sha256", Discovery.hash(references));
        JsonArray cards = new JsonArray();
        ReferenceLibrary.select(references, "").forEach(card -> cards.add(card.id()));
        context.add("card_ids", cards);
        JsonArray imageIds = new JsonArray();
        images.forEach(image -> imageIds.add(image.id()));
        context.add("image_ids", imageIds);
        JsonArray codeIds = new JsonArray();
        code.ids().forEach(codeIds::add);
        context.add("code_ids", codeIds);
        JsonArray approved = new JsonArray();
        PlayerApprovedExamples.ids(references).forEach(approved::add);
        context.add("player_approved_ids", approved);
        context.addProperty("prompt_version", "ic-v66-material-audio-cooldowns-mc1.21.1");
        return new CreationPrompt(instructions, input, schema, context, images);
    }
}
