/*
 * Builds the HTML page shown in an ad WebView. A script loads the image, inserts it into the link
 * anchor and scales it to fit the page while keeping its aspect ratio.
 */
package com.lorvera.android.tools;

public class LorveraBannerHtmlMaker {
    public static String make(String imgUrl, String hrefLink, int webViewWidth, int webViewHeight) {
        String htmlContent = "";
        String a1 = "";
        String a2 = "";
        String script = "";
        // Always false, so width and height become -1 and the else branch below is the one that
        // runs; the passed WebView sizes only matter in the fixed-size branch.
        boolean useFixWidth = false;
        int width;
        int height;

        if (useFixWidth) {
            width = webViewWidth;
            height = webViewHeight;
        } else {
            width = -1;
            height = -1;
        }


        // In the fixed-size branch the script scales against the given pixel sizes instead of the
        // page's client area.
        if (width > 0 && height > 0) {
            if (hrefLink != null) {
                a1 = "<a id=\"hotmobimg\" name=\"hotmobimg\" href=\"" + hrefLink + "\">";
                a2 = "</a>";
            }

            script = "<script language=\"javascript\"> var img; var imageOrgWidth; var imageOrgHeight; function resize() { var innerWidth = " + width + "; var innerHeight = " + height + "; var imageWidth = imageOrgWidth; var imageHeight = imageOrgHeight; var guessWidth = 0; var guessHeight = 0; var rate = innerWidth/imageWidth; guessWidth = innerWidth; guessHeight = imageHeight*rate; if(guessHeight > innerHeight) { var rate2 = innerHeight/imageHeight; guessWidth = imageWidth*rate2; guessHeight = innerHeight; } document.getElementById(\"img1\").style.width = guessWidth; document.getElementById(\"img1\").style.height = guessHeight; } window.onload = function() { img = new Image(); img.src = \"" + imgUrl + "\"; img.id = \"img1\"; img.name = \"img1\"; img.onload = function() { imageOrgWidth = img.width; imageOrgHeight = img.height; document.getElementById(\"hotmobimg\").appendChild(img); resize(); } }</script>";

            // &#37; is the "%" character, so the table fills 100% of the page.
            htmlContent = "<html>" + script + "<body onresize=\"resize()\" style=\"background-color:#FFFFFF;overflow:hidden;padding:0;margin:0;\" width= \"100&#37;\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100&#37;\" height=\"100&#37;\" align=\"center\" valign=\"center\"><tr><td><center>" + a1 + a2 + "</center></td></tr></table></body></html>";
        } else {
            // With a null link there is no element with id hotmobimg, so the script finds nothing
            // to append the loaded image to.
            if (hrefLink != null) {
                a1 = "<a id=\"hotmobimg\" name=\"hotmobimg\" href=\"" + hrefLink + "\">";
                a2 = "</a>";
            }

            // resize() fits the image to the body: it scales to full width, and if that is too
            // tall it scales to full height instead. Example: a body of 320x460 and an image of
            // 640x200 give 320x100. An image of 640x1000 first gives 320x500, which is over 460,
            // so it becomes 294.4x460. It runs once the image has loaded and again on every body
            // resize.
            script = "<script language=\"javascript\"> var img; var imageOrgWidth; var imageOrgHeight; function resize() { var innerWidth = document.body.clientWidth; var innerHeight = document.body.clientHeight; var imageWidth = imageOrgWidth; var imageHeight = imageOrgHeight; var guessWidth = 0; var guessHeight = 0; var rate = innerWidth/imageWidth; guessWidth = innerWidth; guessHeight = imageHeight*rate; if(guessHeight > innerHeight) { var rate2 = innerHeight/imageHeight; guessWidth = imageWidth*rate2; guessHeight = innerHeight; } document.getElementById(\"img1\").style.width = guessWidth; document.getElementById(\"img1\").style.height = guessHeight; } window.onload = function() { img = new Image(); img.src = \"" + imgUrl + "\"; img.id = \"img1\"; img.name = \"img1\"; img.onload = function() { imageOrgWidth = img.width; imageOrgHeight = img.height; document.getElementById(\"hotmobimg\").appendChild(img); resize(); } }</script>";

            htmlContent = "<html>" + script + "<body onresize=\"resize()\" style=\"background-color:#FFFFFF;overflow:hidden;padding:0;margin:0;\" width= \"100&#37;\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100&#37;\" height=\"100&#37;\" align=\"center\" valign=\"center\"><tr><td><center>" + a1 + a2 + "</center></td></tr></table></body></html>";
        }

        return htmlContent;
    }
}
