/*
 * Drives the libGDX application lifecycle. create builds the sprite batch, shape renderer, font
 * and camera, shows a splash screen and routes uncaught errors through reportError. render draws
 * the splash until the splash reports it has started, then builds the Workspace and FrameProfiler.
 * It keeps drawing the splash until the splash expires, and only then hands input to the workspace
 * and switches to profiled workspace frames. Errors from rendering, resizing and other threads go
 * to the workspace log once a workspace exists, and to standard error before that. A static
 * instance field lets isInteractive answer without holding a reference.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.ScreenUtils;

import java.lang.reflect.Field;

/**
 * libGDX lifecycle adapter for DHub.
 *
 * <p>The class owns the renderer resources and forwards lifecycle events to
 * the {@link Workspace}.</p>
 */
public class DHubApp extends ApplicationAdapter
{
    /**
     * Loaded through the internal file resolver; when the file is absent, loadFont falls back to
     * the built-in bitmap font without touching FreeType.
     */
    private static final String FONT_PATH = "fonts/SourceCodePro-Regular.ttf";
    private static final int FONT_SIZE = 12;
    /**
     * Set in create and cleared in dispose only if it still points at this object, so one
     * application's shutdown cannot erase another's registration.
     */
    private static DHubApp instance;

    private SpriteBatch batch;
    private ShapeRenderer shapes;
    private BitmapFont font;
    private OrthographicCamera camera;
    private Workspace workspace;
    private FrameProfiler profiler;
    private SplashScreen screen;
    /**
     * Set when a render throws while no workspace exists; it stops further createWorkspace
     * attempts and is passed to the splash render.
     */
    private boolean renderFailed;

    /**
     * Held in one field so clearExceptionHandler in dispose receives the same object that create
     * registered; writing this::reportError again would create a different instance.
     */
    private final ErrorReporter.ExceptionHandler errorListener = this::reportError;
    private final String rootPath;

    /** Creates an application that loads data from the default relative app root. */
    public DHubApp()
    {
        this("");
    }

    /** Creates an application that loads data from the supplied working directory root. */
    public DHubApp(String rootPath)
    {
        // A null root is normalised to an empty string, the same value the no-argument constructor
        // passes on to Workspace.
        this.rootPath = rootPath == null ? "" : rootPath;
    }

    @Override
    public void create()
    {
        instance = this;
        batch = new SpriteBatch();
        shapes = new ShapeRenderer();
        font = loadFont();
        camera = new OrthographicCamera();

        // The splash is shown first; the workspace is created once the splash has started.
        screen = new SplashScreen();

        ErrorReporter.setExceptionHandler(errorListener);
        // Any thread that dies without its own handler is reported with its name as the source,
        // for example "Thread main".
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
            reportError("Thread " + thread.getName(), throwable));
        installErrorBridge();
        // Sizes the camera to the current window; workspace is still null at this point, so only
        // the camera changes.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    @Override
    public void render()
    {


        try
        {
            if (screen != null)
            {
                // The workspace is built on the first frame after the splash starts, and never
                // again after a failed attempt.
                if (screen.isStarted() && workspace == null && !renderFailed)
                {
                    createWorkspace();
                }
                // The switch needs both a workspace and an expired splash; until both hold, the
                // splash keeps drawing even if the workspace is already built.
                if (workspace != null && screen.isExpired())
                {
                    screen.dispose();
                    screen = null;
                    // Input is routed to the workspace only from this point on.
                    Gdx.input.setInputProcessor(new WorkspaceInputProcessor(workspace));
                }
                else
                {
                    batch.setProjectionMatrix(camera.combined);
                    screen.render(batch, font, Gdx.graphics.getWidth(),
                            Gdx.graphics.getHeight(), renderFailed);
                    // Returning here skips renderFrame, which needs a profiler and workspace that
                    // may not exist yet.
                    return;
                }
            }
            renderFrame();
        }
        catch (Throwable throwable)
        {
            // Errors after the workspace exists are only logged, so the next frame runs again;
            // before that, the flag stops createWorkspace from being retried every frame.
            if (workspace == null)
            {
                renderFailed = true;
            }
            // A throw mid-draw can leave a batch begun; closing it here keeps the next frame's
            // begin calls from failing.
            flushDrawing();
            reportError("Render", throwable);
        }

    }

    /** Creates the workspace and profiler after the splash has started. */
    private void createWorkspace()
    {
        Workspace created = new Workspace(rootPath);
        created.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        profiler = new FrameProfiler();
        // Assigned last, so if the Workspace constructor, resize or FrameProfiler throws,
        // workspace stays null and render's catch sets renderFailed.
        workspace = created;
    }

    /** Renders one workspace frame and profiler overlay. */
    private void renderFrame()
    {
        float deltaSeconds = Gdx.graphics.getDeltaTime();
        // Timing starts from libGDX's delta, the time since the previous frame, so the profiler
        // sees wall time including work outside this method.
        profiler.beginFrame(deltaSeconds, workspace.isPaused());

        // Each phase is bracketed by startSample and endSample with the same label; while the
        // profiler is hidden, startSample returns 0 and endSample records nothing.
        long phase = profiler.startSample("screen.clear");
        ScreenUtils.clear(Theme.canvas);
        profiler.endSample("screen.clear", phase);

        phase = profiler.startSample("render.setup");
        batch.setProjectionMatrix(camera.combined);
        shapes.setProjectionMatrix(camera.combined);
        // Blending is enabled for the whole workspace and profiler draw and disabled at the end,
        // so translucent colours mix with what is already drawn.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        profiler.endSample("render.setup", phase);

        phase = profiler.startSample("workspace.update");
        workspace.update(deltaSeconds, profiler);
        profiler.endSample("workspace.update", phase);

        phase = profiler.startSample("workspace.draw");
        workspace.draw(shapes, batch, font, profiler);
        profiler.endSample("workspace.draw", phase);

        // finishFrame must run before draw, because it decides visibility and builds the sorted
        // rows and summary that draw shows.
        profiler.finishFrame();
        profiler.draw(shapes, batch, font);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    @Override
    public void resize(int width, int height)
    {

        try
        {
            // With y pointing up and one world unit per pixel, the origin is the bottom-left
            // corner of the window.
            camera.setToOrtho(false, width, height);
            camera.update();
            if (workspace != null)
            {
                workspace.resize(width, height);
            }
        }
        catch (Throwable throwable)
        {
            reportError("Resize", throwable);
        }

    }

    @Override
    public void dispose()
    {
        if (instance == this)
        {
            instance = null;
        }
        ErrorReporter.clearExceptionHandler(errorListener);
        if (workspace != null)
        {
            workspace.dispose();
        }
        if (screen != null)
        {
            screen.dispose();
        }
        // Released after the workspace and splash, which draw with these resources.
        font.dispose();
        shapes.dispose();
        batch.dispose();
    }

    /** Returns whether the workspace is interactive; true while no workspace exists. */
    public static boolean isInteractive()
    {
        DHubApp app = instance;
        // No application or no workspace counts as interactive, so callers during startup are not
        // held back.
        return app == null || app.workspace == null || app.workspace.isInteractive();
    }

    /** Loads the bundled font or falls back to libGDX's default bitmap font. */
    private BitmapFont loadFont()
    {
        FileHandle fontFile = Gdx.files.internal(FONT_PATH);
        if (!fontFile.exists())
        {
            return createDefaultFont();
        }

        try
        {
            // FreeType is reached only through reflection, so the app runs without the FreeType
            // extension; a missing class throws ClassNotFoundException and ends in the fallback
            // below.
            Class<?> generatorClass = Class
                    .forName("com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator");
            Object generator = generatorClass
                    .getConstructor(FileHandle.class).newInstance(fontFile);
            Class<?> parameterClass = Class
                    .forName("com.badlogic.gdx.graphics.g2d.freetype"
                    + ".FreeTypeFontGenerator$FreeTypeFontParameter");
            Object parameter = parameterClass.getConstructor().newInstance();

            // size and characters are set directly, so a build lacking either throws and falls
            // back to the default font; the padding fields go through setIntField and may be
            // absent.
            parameterClass.getField("size").setInt(parameter, FONT_SIZE);
            parameterClass.getField("characters").set(parameter, buildFontCharacters());

            setIntField(parameterClass, parameter, "padTop", 2);
            setIntField(parameterClass, parameter, "padBottom", 3);
            setIntField(parameterClass, parameter, "padLeft", 1);
            setIntField(parameterClass, parameter, "padRight", 1);
            setIntField(parameterClass, parameter, "spaceY", 1);

            BitmapFont generated = (BitmapFont) generatorClass
                    .getMethod("generateFont", parameterClass)
                    .invoke(generator, parameter);
            // Integer positions snap glyphs to whole pixels.
            generated.setUseIntegerPositions(true);

            generatorClass.getMethod("dispose").invoke(generator);
            return generated;
        }
        catch (ReflectiveOperationException | RuntimeException exception)
        {
            // Any reflective or runtime failure yields the default font instead of aborting
            // create.
            return createDefaultFont();
        }
    }

    /** Creates the small libGDX fallback font used when FreeType is unavailable. */
    private BitmapFont createDefaultFont()
    {
        BitmapFont result = new BitmapFont();
        // Scaled to 80 percent of its native size, with integer positions like the generated font.
        result.getData().setScale(0.8f);
        result.setUseIntegerPositions(true);
        return result;
    }

    /** Assigns public font-parameter fields that exist in the installed libGDX build. */
    private void setIntField(Class<?> parameterClass, Object parameter,
            String fieldName, int value) throws IllegalAccessException
    {
        try
        {
            Field field = parameterClass.getField(fieldName);
            field.setInt(parameter, value);
        }
        catch (NoSuchFieldException ignored)
        {
            // Fields missing from this libGDX build are skipped.
        }
    }

    /** Builds the Latin-1 plus selected symbol set required by UI labels. */
    private String buildFontCharacters()
    {
        StringBuilder builder = new StringBuilder();
        // Covers every char from space (32) through 255, which is 224 characters; the loop ends
        // when value reaches 256, which a char can hold.
        for (char value = ' '; value <= 255; value++)
        {
            builder.append(value);
        }
        // Twenty extra symbols follow the Latin-1 range; the generated font has glyphs only for
        // characters in this string.
        builder.append('\u20ac').append('\u2013').append('\u2014').append('\u2018')
            .append('\u2019').append('\u201c').append('\u201d').append('\u2022')
            .append('\u2026').append('\u2192').append('\u2190').append('\u2191')
            .append('\u2193').append('\u2713').append('\u00d7').append('\u2715')
            .append('\u25b2').append('\u25bc').append('\u25c0').append('\u25b6');
        return builder.toString();
    }

    /** Forwards late errors to the workspace log or console. */
    private void reportError(String source, Throwable error)
    {
        // A null error is forwarded when a workspace exists, and dropped silently when none does.
        if (workspace != null)
        {
            workspace.logError(source, error);
        }
        else if (error != null)
        {
            error.printStackTrace();
        }
    }

    /** Ends open draw batches after an exception so the next frame starts cleanly. */
    private void flushDrawing()
    {
        // Each cleanup step has its own try, so a failure in one still lets the others run.
        try
        {
            if (batch != null && batch.isDrawing())
            {
                batch.end();
            }
        }
        catch (RuntimeException ignored)
        {
        }
        try
        {
            if (shapes != null)
            {
                shapes.end();
            }
        }
        catch (RuntimeException ignored)
        {
        }
        try
        {
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
        catch (RuntimeException ignored)
        {
        }
    }

    /** Installs the optional LWJGL3 error bridge when it is on the classpath. */
    private void installErrorBridge()
    {
        try
        {
            // Looked up by name, so this class has no compile-time dependency on the LWJGL3
            // backend.
            Class<?> bridge = Class.forName("de.elroren.dhub2.lwjgl3.Lwjgl3ErrorBridge");
            bridge.getMethod("install").invoke(null);
        }
        catch (ClassNotFoundException ignored)
        {
            // The bridge class is optional.
        }
        catch (ReflectiveOperationException | RuntimeException exception)
        {
            // Only an absent class is silent; a bridge that exists but fails to install is
            // reported, which goes to standard error because no workspace exists yet.
            reportError("Native error bridge", exception);
        }
    }
}
