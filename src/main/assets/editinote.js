// The editor's page. The body is editable; the editor (NoteEditActivity, through the bridge
// getCursorTextView) hears of each change, and on saveContent() receives the body and saves it.
document.addEventListener('DOMContentLoaded', function () {
	document.body.contentEditable = true;
	document.body.addEventListener('input', function () {
		getCursorTextView.addMaiuContent();
	});
});
// 'insert' (a new note) puts the cursor in the body at once.
function setEditorMode(mode) {
	if (mode == 'insert') {
		document.body.focus();
	}
}
function saveContent() {
	getCursorTextView.setCursorTextViewContent(document.body.innerHTML);
	getCursorTextView.saveMaiuContent();
}
function resetImg(id, src) {
	var img = document.getElementById(id);
	if (img) {
		img.src = src;
	}
}
