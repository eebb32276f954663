/*
 * A FrameLayout that holds a banner's size, manager, app callback and current content. loadNextAd
 * and setSize forward to the resolved manager only when it is a MediationManagerImpl; other
 * managers are ignored.
 */
package com.cleversolutions.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.internal.content.BannerContent;
import com.cleversolutions.internal.mediation.MediationManagerImpl;

/**
 * The banner view that an app puts on screen. It asks its manager, or the last one initialized,
 * for ads of its size.
 */
public class CASBannerInternal extends FrameLayout {
    /**
     * Defaults to AdSize.BANNER, which is 320 by 50 dp.
     */
    private AdSize size = AdSize.BANNER;
    private MediationManager manager;
    private AdCallback adCallback;
    private BannerContent content;

    public CASBannerInternal(Context context) {
        super(context);
    }

    public CASBannerInternal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSize getSize() {
        return size;
    }

    public void setSize(AdSize size) {
        AdSize old = this.size;
        this.size = size;
        MediationManager manager = getManager();
        // AdSize is a data class, so equals compares width and height; setting the same size
        // again, or having no usable manager, stores the size without telling any manager.
        if (!old.equals(size) && manager instanceof MediationManagerImpl)
            ((MediationManagerImpl) manager).changeBannerSize(old, size);
    }

    public MediationManager getManager() {
        // An explicit manager wins; otherwise this falls back to the last registered manager,
        // which is null if none is registered or it has been collected.
        return manager != null ? manager : ManagerRegistry.INSTANCE.last();
    }

    public void setManager(MediationManager manager) {
        this.manager = manager;
    }

    public AdCallback getAdCallback() {
        return adCallback;
    }

    public void setAdCallback(AdCallback callback) {
        adCallback = callback;
    }

    /**
     * The ad on screen, set by its banner unit.
     */
    public BannerContent getContent() {
        return content;
    }

    public void setContent(BannerContent content) {
        this.content = content;
    }

    public void loadNextAd() {
        MediationManager manager = getManager();
        // Passes the current content along with the view; with no usable manager, nothing happens.
        if (manager instanceof MediationManagerImpl)
            ((MediationManagerImpl) manager).queueBanner(this, content);
    }
}
