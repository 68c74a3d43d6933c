/*
 * Checks the OpenGL image view end to end. The first test sends frames from a simulated USB camera
 * to the view's renderer and frame listener. The second compiles and links the view's shader
 * assets with the external glslangValidator tool. A bare activity is taken through create, start
 * and resume, with a manager whose callback opens a capture session into the view; tearDown
 * destroys the activity and idles the phone.
 */
package com.elbenex.seekware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.activity.ComponentActivity;

import com.belreza.action.thermal.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SeekImageViewTest {
    private ActivityController<ComponentActivity> controller;

    @After
    public void tearDown() {
        // controller stays null in tests that build no activity.
        if (controller != null) controller.pause().stop().destroy();
        Phone.idle();
    }

    @Test
    public void cameraFramesReachTheRendererAndTheFrameListener() {
        // Built in onCreate, as a caller does.
        controller = Robolectric.buildActivity(ComponentActivity.class).create();
        ComponentActivity activity = controller.get();
        SeekImageView view = new SeekImageView(activity);
        List<SeekImage> shown = new CopyOnWriteArrayList<>();
        view.setOnFrameAvailableListener((source, image) -> shown.add(image));
        new SeekCameraManager(activity, null, (SeekCamera.StateCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SeekCamera.StateCallback.class}, (proxy, method, args) -> {
                    // On onOpened the camera gets a session bound to the view. hashCode and equals
                    // must answer, because a null returned for the int hashCode would fail to
                    // unbox.
                    if (method.getName().equals("onOpened")) ((SeekCamera) args[0]).createSeekCameraCaptureSession(view);
                    // The camera keeps its callbacks in a set.
                    return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                            : method.getName().equals("equals") ? (Object) (proxy == args[0]) : null;
                }));
        controller.start().resume();

        Phone.plugThermalCamera(activity);

        AppRun.waitUntil(() -> !shown.isEmpty(), 10000);
        // The listener receives each frame that also goes to the renderer, with its 320-wide
        // colour bitmap.
        assertEquals(320, shown.get(0).getColorBitmap().getWidth());
        // AUTO fits the 4:3 image whole on the renderer's 1080x1920 portrait surface at orientation 0.
        FloatBuffer corners = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "renderer"), "vertexBuffer");
        // The vertex buffer holds four corners of three floats (x, y, z), so i takes 0, 3, 6 and
        // 9. Each x must lie within 0..1080 and each y within 0..1920.
        for (int i = 0; i < 12; i += 3) {
            assertTrue(corners.get(i) >= 0 && corners.get(i) <= 1080 && corners.get(i + 1) >= 0 && corners.get(i + 1) <= 1920);
        }
    }

    @Test
    public void shaderAssetsCompileAndLinkUsingEveryNameTheRendererLooksUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("shaders").toFile();
        // The stage file extensions matter, because glslangValidator picks the shader stage from
        // them.
        File vertex = write(dir, "image.vert", GlHelper.readAsset(context, "image.vert"));
        String fragmentSource = GlHelper.readAsset(context, "simple.frag");
        File fragment = write(dir, "simple.frag", fragmentSource);

        // GLSL ES 1.00 is glslang's default without #version; -l links the stages, -q lists the
        // active uniforms and attributes (an unused one is left out, as GL leaves it out).
        String[] out = new String[1];
        assertEquals(out[0], 0, glslang(out, vertex, fragment));
        for (String name : new String[]{"uMVPMatrix", "thermalRotation", "t_texture", "vPosition", "a_texCoord"}) {
            // glslang lists each active name at the start of a line followed by a colon.
            assertTrue(name + " in\n" + out[0], out[0].contains("\n" + name + ":"));
        }
        // The check does link: a fragment stage whose varying differs from the vertex one fails.
        File broken = write(dir, "broken.frag", fragmentSource.replace("vec2 v_texCoord", "vec3 v_texCoord")
                .replace("v_texCoord)", "v_texCoord.xy)"));
        // A nonzero exit code shows the stage mismatch was caught.
        assertNotEquals(0, glslang(out, vertex, broken));
    }

    private static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static int glslang(String[] output, File vertex, File fragment) throws IOException, InterruptedException {
        File log = new File(vertex.getParentFile(), "glslang.log");
        // Error output is merged into the log file, so output[0] holds all the tool printed, and
        // the exit code is returned.
        int exit = new ProcessBuilder("glslangValidator", "-l", "-q", vertex.getPath(), fragment.getPath())
                .redirectErrorStream(true).redirectOutput(log).start().waitFor();
        output[0] = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return exit;
    }
}
