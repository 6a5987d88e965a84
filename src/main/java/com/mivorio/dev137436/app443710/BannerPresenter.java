package com.mivorio.dev137436.app443710;

/**
 * Presents a SlideInBanner's view for an ad network. Ad networks are not part of this build, so
 * nothing implements it.
 */
public interface BannerPresenter {
}
