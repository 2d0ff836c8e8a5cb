// Stand-in for the mod loader's API: the entrypoint that the launcher calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
