package net.synoto.android.theme;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import net.synoto.android.assets.NodeStyleJsonLoader;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.models.NodeStyleList;

public class ThemeProvider {

    private static NodeStyleList nodeStyles;
    private NodeStyleJsonLoader styleSource;

    public ThemeProvider() {
        this(new NodeStyleJsonLoader());
    }

    public ThemeProvider(NodeStyleJsonLoader styleSource) {
        this.styleSource = styleSource;
    }

    public String getAppBackgroundColour() {
        String appColor = nodeStyles.appBackgroundColour;
        return appColor == null ? "" : appColor;
    }

    public NodeStyle getStyle(final String styleClass) {
        if (!styleClass.isEmpty() && nodeStyles != null) {
            for (NodeStyle style : nodeStyles.styleList) {
                if (style.id.contentEquals(styleClass)) {
                    return style;
                }
            }
        }
        return null;
    }

    public io.reactivex.Completable loadStyleListAsync() {
        return io.reactivex.Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                nodeStyles = styleSource.loadNodeStyles();
                emitter.onComplete();
            }
        });
    }

    public String getAppForegroundColour() {
        String colour = nodeStyles.appForegroundColour;
        return colour == null ? "" : colour;
    }

    public String getAppHeaderBackgroundColour() {
        String colour = nodeStyles.appHeaderBackgroundColour;
        return colour == null ? "" : colour;
    }

    public String getAppHeaderFontName() {
        String font = nodeStyles.appHeaderFontName;
        return font == null ? "" : font;
    }

    public String getAppHeaderFontSize() {
        Integer fontSize = nodeStyles.appHeaderFontSize;
        return fontSize != null ? fontSize.toString() : "";
    }

    public String getAppHeaderForegroundColour() {
        String colour = nodeStyles.appHeaderForegroundColour;
        return colour == null ? "" : colour;
    }

    public String getAppWallpaperUri() {
        String uri = nodeStyles.appWallpaperUri;
        return uri == null ? "" : uri;
    }

    public String getAppHomeHeaderImageUri() {
        String uri = nodeStyles.appHomeHeaderImageUri;
        return uri == null ? "" : uri;
    }

    public String getAppTicketVoucherBackgroundColour() {
        String colour = nodeStyles.appTicketVoucherBackgroundColour;
        return colour == null ? "" : colour;
    }
}
