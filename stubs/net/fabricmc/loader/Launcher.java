// Stand-in for the mod loader: weaves the mixins into the game at class load, calls each mod's main entrypoint, starts the stand-in server.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class Launcher extends ClassLoader {
    /** The game, the loader API, the command library and the mod; all else comes from the parent. */
    private static final String WOVEN = "(net\\.minecraft|com\\.mojang|net\\.fabricmc\\.(api|fabric)|pvp)\\..*";
    static final Launcher LOADER = new Launcher();
    private static IMixinTransformer transformer;

    private Launcher() { super(Launcher.class.getClassLoader()); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.matches(WOVEN)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, LauncherService.bytes(name));
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            return loaded;
        }
    }

    public static void main(String[] args) throws Exception {
        MixinBootstrap.init();
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
            LOADER.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = ((LauncherService) MixinService.getService()).createTransformer();

        // Only the main entrypoints of the first fabric.mod.json on the class path run; Fabric
        // Loader reads every mod's metadata and also runs server entrypoints on a dedicated
        // server.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            Class<?> initializer = LOADER.loadClass(entrypoint.getAsString());
            initializer.getMethod("onInitialize").invoke(initializer.getConstructor().newInstance());
        }
        Class<?> server = LOADER.loadClass("net.minecraft.server.MinecraftServer");
        server.getMethod("run").invoke(server.getConstructor().newInstance());
    }
}
