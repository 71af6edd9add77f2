/*
 * Registers the settings screen with Mod Menu by giving it TrackerConfigScreen's constructor as
 * the factory, so each time Mod Menu asks for the screen, a new instance is built.
 */
package com.ixtavia.client.modmenu;

import com.ixtavia.client.ui.TrackerConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class IxtaViaModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return TrackerConfigScreen::new;
	}
}
