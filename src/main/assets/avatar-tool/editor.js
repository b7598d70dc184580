/*
 * The avatar editor: places square avatars over a chat screenshot where the user taps, keeps the
 * avatars in the account's history and saves the result through AvatarHost. The activity answers
 * through the window.* functions at the end.
 */
(function () {
  'use strict';
  var MAX_PIXELS = 12000000;
  var FAILED = '保存失败，请重试或检查存储空间';
  var $ = function (id) { return document.getElementById(id); };
  var canvas = $('canvas');
  var context = canvas.getContext('2d');
  var shot = null;
  var placements = [];
  var avatarData = '';
  var avatarImage = null;
  var crop = null;
  var drag = null;
  var dirty = false;
  var saving = false;
  var job = null;
  var pollTimer = 0;
  var waitingPermission = false;

  function show(text) {
    $('message').textContent = text || '';
  }

  function markDirty(value) {
    dirty = value;
    AvatarHost.setDirty(value);
  }

  function render() {
    if (shot) {
      context.drawImage(shot, 0, 0, canvas.width, canvas.height);
      placements.forEach(function (item) {
        context.drawImage(item.image, item.x - item.size / 2, item.y - item.size / 2, item.size, item.size);
      });
    }
    $('undo').disabled = placements.length === 0;
    $('save').disabled = placements.length === 0 || saving || job !== null;
  }

  // Reads the chosen file into an image; the picker is the app's gallery.
  function loadFile(input, done) {
    var file = input.files && input.files[0];
    input.value = '';
    if (!file) return;
    var url = URL.createObjectURL(file);
    var image = new Image();
    image.onload = function () {
      done(image);
      URL.revokeObjectURL(url);
    };
    image.onerror = function () {
      URL.revokeObjectURL(url);
      show('无法读取这张图片');
    };
    image.src = url;
  }

  $('shotFile').onchange = function () {
    loadFile(this, function (image) {
      // The app refuses PNGs over 12 million pixels, so a larger screenshot is scaled down.
      var ratio = Math.min(1, Math.sqrt(MAX_PIXELS / (image.naturalWidth * image.naturalHeight)));
      canvas.width = Math.max(1, Math.floor(image.naturalWidth * ratio));
      canvas.height = Math.max(1, Math.floor(image.naturalHeight * ratio));
      shot = image;
      placements = [];
      $('size').max = Math.max(16, Math.round(canvas.width / 2));
      $('size').value = Math.max(16, Math.round(canvas.width * 0.11));
      markDirty(false);
      show('');
      render();
    });
  };

  canvas.onclick = function (event) {
    if (!shot) return;
    if (!avatarImage) {
      show('请先添加或选择一个头像');
      return;
    }
    var box = canvas.getBoundingClientRect();
    placements.push({
      image: avatarImage,
      x: (event.clientX - box.left) * canvas.width / box.width,
      y: (event.clientY - box.top) * canvas.height / box.height,
      size: Number($('size').value)
    });
    markDirty(true);
    render();
  };

  // The slider sizes the last placed avatar and the next ones.
  $('size').oninput = function () {
    if (placements.length === 0) return;
    placements[placements.length - 1].size = Number(this.value);
    markDirty(true);
    render();
  };

  $('undo').onclick = function () {
    placements.pop();
    markDirty(placements.length > 0);
    render();
  };

  function select(data) {
    avatarData = data;
    avatarImage = null;
    if (data) {
      var image = new Image();
      image.onload = function () {
        if (avatarData === data) avatarImage = image;
      };
      image.src = data;
    }
    Array.prototype.forEach.call($('history').querySelectorAll('img'), function (item) {
      item.className = item.getAttribute('src') === data ? 'selected' : '';
    });
  }

  function loadHistory() {
    var list = null;
    try {
      list = JSON.parse(AvatarHost.readAvatarHistory(''));
    } catch (ignored) {}
    if (!list) {
      show('头像记录读取失败');
      return;
    }
    var box = $('history');
    box.textContent = '';
    list.forEach(function (data) {
      var item = document.createElement('div');
      item.className = 'item';
      var image = document.createElement('img');
      image.src = data;
      image.alt = '头像';
      if (data === avatarData) image.className = 'selected';
      image.onclick = function () { select(data); };
      var remove = document.createElement('button');
      remove.type = 'button';
      remove.className = 'delete';
      remove.textContent = '×';
      remove.onclick = function () {
        if (!AvatarHost.changeAvatarHistory(data, true)) return show('删除失败，请重试');
        if (data === avatarData) select('');
        loadHistory();
      };
      item.appendChild(image);
      item.appendChild(remove);
      box.appendChild(item);
    });
  }

  // Cropping: the square shows crop.side image pixels around (cx, cy); drag moves it, zoom shrinks it.
  function drawCrop() {
    var half = crop.side / 2;
    crop.cx = Math.min(Math.max(crop.cx, half), crop.image.naturalWidth - half);
    crop.cy = Math.min(Math.max(crop.cy, half), crop.image.naturalHeight - half);
    var target = $('cropCanvas');
    target.getContext('2d').drawImage(crop.image, crop.cx - half, crop.cy - half, crop.side, crop.side,
        0, 0, target.width, target.height);
  }

  function closeCrop() {
    crop = null;
    drag = null;
    $('cropDialog').hidden = true;
  }

  $('avatarFile').onchange = function () {
    loadFile(this, function (image) {
      var side = Math.min(image.naturalWidth, image.naturalHeight);
      crop = { image: image, cx: image.naturalWidth / 2, cy: image.naturalHeight / 2, full: side, side: side };
      $('zoom').value = 1;
      $('cropDialog').hidden = false;
      drawCrop();
    });
  };

  $('zoom').oninput = function () {
    crop.side = crop.full / Number(this.value);
    drawCrop();
  };

  $('cropCanvas').onpointerdown = function (event) {
    drag = { x: event.clientX, y: event.clientY };
    this.setPointerCapture(event.pointerId);
  };

  $('cropCanvas').onpointermove = function (event) {
    if (!drag || !crop) return;
    var scale = crop.side / this.getBoundingClientRect().width;
    crop.cx -= (event.clientX - drag.x) * scale;
    crop.cy -= (event.clientY - drag.y) * scale;
    drag = { x: event.clientX, y: event.clientY };
    drawCrop();
  };

  $('cropCanvas').onpointerup = $('cropCanvas').onpointercancel = function () {
    drag = null;
  };

  $('cropCancel').onclick = closeCrop;

  // History entries are square PNG data URLs of at most 512 px.
  $('cropOk').onclick = function () {
    var size = Math.max(1, Math.min(512, Math.round(crop.side)));
    var output = document.createElement('canvas');
    output.width = size;
    output.height = size;
    output.getContext('2d').drawImage(crop.image, crop.cx - crop.side / 2, crop.cy - crop.side / 2,
        crop.side, crop.side, 0, 0, size, size);
    var data = output.toDataURL('image/png');
    closeCrop();
    if (!AvatarHost.changeAvatarHistory(data, false)) show('头像记录保存失败，本次仍可使用');
    loadHistory();
    select(data);
  };

  $('retrySync').onclick = function () {
    AvatarHost.retryAvatarSync();
  };

  // The app takes bare base64, without the data URL prefix.
  function encode() {
    return canvas.toDataURL('image/png').slice('data:image/png;base64,'.length);
  }

  $('save').onclick = function () {
    if (saving || placements.length === 0) return;
    saving = true;
    render();
    show('正在保存…');
    // Lets the page show the message before the encoding blocks it.
    setTimeout(function () {
      try {
        AvatarHost.savePng(encode());
      } catch (error) {
        window.exportFinished(false, FAILED);
      }
    }, 30);
  };

  // Saving on close: the job is reserved, the editor steps back to the app, and the PNG follows.
  function saveInBackground() {
    var reply = AvatarHost.beginBackgroundExport();
    if (reply === 'permission') {
      waitingPermission = true;
      return;
    }
    if (!reply) {
      show('无法启动后台保存，请重试');
      return;
    }
    var id = JSON.parse(reply).id;
    job = id;
    render();
    show('正在后台保存…');
    AvatarHost.beginDraftClose();
    setTimeout(function () {
      try {
        AvatarHost.queueBackgroundExport(id, encode());
      } catch (error) {
        AvatarHost.failBackgroundExport(id);
      }
      checkJob();
    }, 30);
  }

  function checkJob() {
    clearTimeout(pollTimer);
    if (!job) return;
    var status = {};
    try {
      status = JSON.parse(AvatarHost.backgroundExportStatus(job));
    } catch (ignored) {}
    if (status.state === 'reserved' || status.state === 'queued') {
      pollTimer = setTimeout(checkJob, 500);
      return;
    }
    job = null;
    if (status.state === 'done') {
      markDirty(false);
      show(status.message);
      render();
      AvatarHost.finishClose(status.message);
    } else {
      show(status.message || FAILED);
      render();
      AvatarHost.draftCloseFailed();
    }
  }

  $('back').onclick = function () {
    AvatarHost.close();
  };

  $('closeSave').onclick = function () {
    $('closeDialog').hidden = true;
    saveInBackground();
  };

  $('closeDiscard').onclick = function () {
    $('closeDialog').hidden = true;
    AvatarHost.finishClose('');
  };

  $('closeStay').onclick = function () {
    $('closeDialog').hidden = true;
  };

  window.exportFinished = function (success, message) {
    saving = false;
    if (success) markDirty(false);
    show(message);
    render();
  };

  window.avatarHistorySynced = function (status) {
    $('syncState').textContent = status === 'synced' ? '已同步' : '同步未完成，稍后自动重试';
    $('retrySync').hidden = status === 'synced';
    loadHistory();
  };

  window.backgroundExportPermissionResult = function (granted) {
    if (!waitingPermission) return;
    waitingPermission = false;
    if (granted) saveInBackground();
    else show('未获得相册保存权限，请允许后重试');
  };

  window.checkBackgroundExport = checkJob;

  window.requestEditorClose = function () {
    if (job) return show('正在后台保存，请稍候');
    if (!dirty) return AvatarHost.finishClose('');
    $('closeDialog').hidden = false;
  };

  // Back closes an open dialog first; false lets the activity ask requestEditorClose.
  window.closeEditorDialog = function () {
    if (!$('cropDialog').hidden) {
      closeCrop();
      return true;
    }
    if (!$('closeDialog').hidden) {
      $('closeDialog').hidden = true;
      return true;
    }
    return false;
  };

  window.resumeEditorAfterDraftSave = function () {
    render();
  };

  $('syncState').textContent = AvatarHost.archiveScope() === 'guest' ? '仅保存在本机' : '同步中…';
  loadHistory();
  render();
})();
