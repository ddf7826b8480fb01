/*
 * Checks helper classes one at a time through their public calls, each test building its own
 * inputs with nothing shared between tests. The two layout tests follow the same order: put the
 * container into the solver system, apply the widget, minimize, then read the solved anchor
 * values. Only after that does resolve copy a value into the widget.
 */
package app.download;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import idm.clone.internet.download.manager.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The copied library pieces of app.download, run through their own code. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void objectTypeAdapterReadsNestedJsonInOrder() throws Exception {
        // Only the double factory is registered, so JSON numbers come back as Double, which is why
        // 1.0 and 2.0 are expected.
        JsonMapper mapper = new JsonMapper(Arrays.asList(ObjectTypeAdapter.DOUBLE_FACTORY));
        JsonCodec<Object> codec = mapper.getCodec(Object.class);
        Object value = codec.read(new JsonReader(new StringReader("{\"b\":[1,2,{\"c\":null}],\"a\":true}")));
        Map<?, ?> map = (Map<?, ?>) value;
        // Keys come back in document order, b before a, so the resulting map keeps insertion
        // order.
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(map.keySet().toArray()));
        // Only the first two elements are compared; the third is a nested map holding a null.
        assertEquals(Arrays.asList(1.0, 2.0), ((List<?>) map.get("b")).subList(0, 2));
        assertEquals(Boolean.TRUE, map.get("a"));
        // A plain Object resolves back to this codec, which writes it as an empty object.
        assertEquals("{}", codec.toJsonTree(new Object()).toString());
        assertEquals("null", codec.toJsonTree(null).toString());
    }

    @Test
    public void arrayTypeAdapterRoundTripsPrimitiveArrays() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(ArrayTypeAdapter.FACTORY).create();
        assertEquals("[1,2,3]", gson.toJson(new int[]{1, 2, 3}));
        assertArrayEquals(new int[]{4, 5}, gson.fromJson("[4,5]", int[].class));
    }

    @Test
    public void guidelineIsPlacedByTheSolver() {
        ConstraintContainer root = new ConstraintContainer();
        root.setWidth(400);
        root.setHeight(200);
        Guideline guideline = new Guideline();
        guideline.setOrientation(1);
        guideline.setGuideBegin(40);
        guideline.setParent(root);
        ConstraintWidget2 system = new ConstraintWidget2();
        root.addToSolver(system);
        guideline.applyToSystem(system, false);
        system.minimize();
        assertEquals(40, system.getAnchorValue(guideline.getAnchor()));
        // Resolve copies the solved value onto the widget; getX and getHeight are only checked
        // after it.
        guideline.resolve(system, false);
        assertEquals(40, guideline.getX());
        assertEquals(200, guideline.getHeight());
    }

    @Test
    public void matchParentChildTakesContainerSizeLessMargins() {
        ConstraintContainer root = new ConstraintContainer();
        root.setWidth(400);
        ConstraintWidget child = new ConstraintWidget();
        child.dimensionBehaviors[0] = ConstraintWidget.DimensionBehaviour.MATCH_PARENT;
        child.left.margin = 8;
        child.right.margin = 16;
        ConstraintWidget2 system = new ConstraintWidget2();
        // Worked numbers: left sits at the 8 margin, right at 400 - 16 = 384, and the width is 384
        // - 8 = 376.
        ConstraintSolver.applyMatchParent(root, system, child);
        system.minimize();
        assertEquals(8, system.getAnchorValue(child.left));
        assertEquals(384, system.getAnchorValue(child.right));
        assertEquals(376, child.getWidth());
    }

    @Test
    public void lazyRunsItsInitializerOnce() {
        // A one-element array lets the lambda count its own calls.
        int[] calls = {0};
        Lazy<String> lazy = LazyKt.lazy(() -> "v" + (++calls[0]));
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.getValue());
        // The second getValue returned the cached v1 without running the lambda again.
        assertEquals(1, calls[0]);
    }

    @Test
    public void dependencyGraphSortsDependenciesFirst() {
        DependencyGraph<String> graph = new DependencyGraph<>();
        graph.addNode("app");
        graph.addNode("lib");
        graph.addNode("core");
        // An edge points from the dependent to its dependency: app needs lib and lib needs core,
        // which gives the order core, lib, app.
        graph.addEdge("app", "lib");
        graph.addEdge("lib", "core");
        assertEquals(Arrays.asList("core", "lib", "app"), graph.topologicalSort());
        assertEquals(Arrays.asList("lib"), graph.getDependents("core"));
        // This edge closes the loop core, app, lib, core, and sorting must then throw with exactly
        // this message.
        graph.addEdge("core", "app");
        try {
            graph.topologicalSort();
            fail("a cycle must be refused");
        } catch (RuntimeException expected) {
            assertEquals("This graph contains cyclic dependencies", expected.getMessage());
        }
    }

    @Test
    public void pinnedResourceIdsKeepTheirNumbers() {
        // Each constant must equal the generated R field, so a renumbered resource fails here.
        assertEquals(ResourceIdHolderA.ID, R.bool.abc_action_bar_embed_tabs);
        assertEquals(ResourceIdHolderB.ID, R.string.status_bar_notification_info_overflow);
        assertEquals(StyleResIds.style_7f130129, R.style.Widget_MaterialComponents_Toolbar_Surface);
        assertEquals(IdResources.id_7f0905a8, R.id.touch_outside);
        assertEquals(DialogLayoutIds.dialogLayout2, R.layout.abc_popup_menu_item_layout);
    }

    @Test
    public void equalNumberScalarsHashAlike() {
        // An integer 1 and a double 1.0 must be equal and hash alike for the set to hold one
        // entry.
        java.util.Set<Scalar> set = new java.util.HashSet<>(Arrays.asList(new Scalar(1), new Scalar(1.0)));
        assertEquals(1, set.size());
    }

    @Test
    public void expiredDataPeriodWithoutIntervalRefreshesToOneEndingLater() throws Exception {
        ConfigPayload config = new ConfigPayload();
        config.setEnabled(true);
        config.setType("D");
        config.setIntervalType("D");
        // The period starts three days back, 3 x 24 x 3,600,000 = 259,200,000 ms before now.
        config.startPeriod(System.currentTimeMillis() - 3 * 24 * 3600_000L);
        // The refresh runs on a daemon thread joined for at most 5 s, so a hanging refresh cannot
        // hold up the test; the end is checked whether or not it finished.
        Thread refresh = new Thread(() -> config.refresh(false));
        refresh.setDaemon(true);
        refresh.start();
        refresh.join(5000);
        assertTrue(config.getPeriodEnd() > System.currentTimeMillis());
    }
}
