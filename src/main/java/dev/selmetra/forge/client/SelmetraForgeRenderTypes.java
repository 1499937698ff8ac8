/*
 * Declares the one render type the client uses for prints, returned by
 * SelmetraForgeClient.printsRenderType.
 */
package dev.selmetra.forge.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class SelmetraForgeRenderTypes {
    private SelmetraForgeRenderTypes() {}

    /**
     * Built once when the class loads, so every caller shares this instance; it is named
     * selmetra_prints, takes quads in a fixed vertex format and is assembled from a chain of
     * render-state shards.
     */
    public static final RenderType PRINTS = RenderType.m_173215_("selmetra_prints", DefaultVertexFormat.f_85816_,
            VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173075_)
                    .m_173290_(RenderStateShard.f_110147_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110663_(RenderStateShard.f_110113_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110671_(RenderStateShard.f_110152_).m_110691_(false));
}
