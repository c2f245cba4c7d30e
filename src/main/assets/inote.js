// Called by the viewer (MkWebView): night and day colours, and pictures once they are cached.
function setColor(bg, fg) {
	document.body.style.background = bg;
	document.body.style.color = fg;
}
function resetImg(id, src) {
	var img = document.getElementById(id);
	if (img) {
		img.src = src;
	}
}
