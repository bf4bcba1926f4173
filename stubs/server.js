// Stand-in for the remote servers the back end calls (gty field-check platform,
// gty-yn, gty-yngcy (GW), rule-check server, workflow server, ministry indicator API).
// Answers come from the user-written data file and from what was sent.
// Usage: node stubs/server.js [port] [dataFile]   (built-in modules only)
'use strict';
const http = require('http');
const fs = require('fs');
const url = require('url');
const crypto = require('crypto');

const port = Number(process.argv[2]) || 18090;
const dataFile = process.argv[3];

let data = dataFile ? JSON.parse(fs.readFileSync(dataFile, 'utf8')) : {};
let state;
function resetState() {
  state = { tokens: {}, signs: {}, hooked: {}, progress: {} };
}
resetState();

// ---------- helpers ----------
function sendJson(res, obj) {
  res.writeHead(200, { 'Content-Type': 'application/json;charset=UTF-8' });
  res.end(JSON.stringify(obj));
}
function sendText(res, code, text) {
  res.writeHead(code, { 'Content-Type': 'text/plain;charset=UTF-8' });
  res.end(text);
}
function sendFile(res, path) {
  const files = data.files || {};
  if (!(path in files)) return sendText(res, 404, 'file not found');
  res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
  res.end(Buffer.from(String(files[path]), 'utf8'));
}
// Merge query string and body (form or JSON) into one params object.
function parseBody(raw, type) {
  const text = raw.trim();
  if (!text) return {};
  if ((type || '').includes('application/json')) return JSON.parse(text);
  return Object.fromEntries(new URLSearchParams(raw));
}
const ok = (d) => ({ code: 200, data: d });
const fail = (code, msg) => ({ code, msg });
const has = (obj, key) => obj != null && Object.prototype.hasOwnProperty.call(obj, key);
const rnd = () => crypto.randomBytes(16).toString('hex');

// ---------- Part 1: gty field-check platform (/gty) ----------
function gty(req, res, path, p, host) {
  const g = data.gty || {};
  const yes = (d) => sendJson(res, { status: true, data: d });
  const no = (msg) => sendJson(res, { status: false, msg });

  if (path.startsWith('/gty/download/')) {
    const file = decodeURIComponent(path.slice('/gty/download/'.length));
    if (state.signs[p.sign] !== file) return sendText(res, 403, 'bad sign');
    return sendFile(res, file);
  }
  if (!path.startsWith('/gty/mdc/')) return false;

  if (path === '/gty/mdc/v2/auth/tokenByKey' && req.method === 'POST') {
    const key = (g.keys || {})[req.headers.appkey];
    if (!key || key.secret !== req.headers.appsecret) return no('invalid appKey or appSecret');
    const t = rnd();
    const expireTime = Date.now() + (key.ttlSeconds || 3600) * 1000;
    state.tokens[t] = expireTime;
    return yes({ accessToken: t, expireTime });
  }
  const exp = state.tokens[req.headers.systoken];
  if (!exp || exp < Date.now()) return no('token invalid or expired');

  if (path === '/gty/mdc/v2/taskData/import/log' && req.method === 'GET') {
    const imp = (g.imports || {})[p.id];
    return imp ? yes(imp) : no(`import ${p.id} not found`);
  }
  if (path === '/gty/mdc/v2/taskData/queryDataDetail2' && req.method === 'POST') {
    if (g.bizId && g.bizId !== p.bizId) return no('bizId mismatch');
    const r = (g.results || {})[p.bsm];
    return r ? yes(r) : no(`no result for bsm ${p.bsm}`);
  }
  if (path === '/gty/mdc/v2/storage/signUrl' && req.method === 'POST') {
    if (!has(data.files, p.url)) return no(`no file ${p.url}`);
    const sign = rnd();
    state.signs[sign] = p.url;
    return yes(`http://${host}/gty/download/${p.url}?sign=${sign}`);
  }
  if (path === '/gty/mdc/v2/storage/tempurl' && req.method === 'POST') {
    return yes({ type: p.type, url: `http://${host}/gty/upload/${rnd()}` });
  }
  return false;
}

// ---------- Part 2: gty-yn platform (/yn) ----------
function yn(req, res, path, p) {
  const y = data.yn || {};
  const imports = y.imports || {};
  const m = path.match(/^\/yn\/streams\/v1\/([^/]+)\/([^/]+)\/_stream\/first$/);
  if (m && req.method === 'GET') {
    const auth = req.headers.authorization || '';
    const pair = auth.startsWith('Basic ') ? Buffer.from(auth.slice(6), 'base64').toString('utf8') : null;
    if (!pair || !(y.users || []).includes(pair)) return sendText(res, 401, 'unauthorized');
    const index = decodeURIComponent(m[1]);
    const rowKey = decodeURIComponent(m[2]);
    if (y.index && y.index !== index) return sendText(res, 404, 'no such index');
    if (!has(y.streams, rowKey)) return sendText(res, 404, 'no such rowKey');
    return sendFile(res, y.streams[rowKey]);
  }
  if (req.method !== 'GET') return false;
  if (path === '/yn/import/info') {
    const imp = imports[p.importId];
    if (!imp) return sendJson(res, fail(404, `import ${p.importId} not found`));
    return sendJson(res, ok({ uploadCount: imp.uploadCount, succeedCount: imp.succeedCount, failNote: imp.failNote }));
  }
  if (path === '/yn/import/success') {
    const imp = imports[p.importId];
    if (!imp) return sendJson(res, fail(404, `import ${p.importId} not found`));
    if (imp.xmjd && imp.xmjd !== p.xmjd) return sendJson(res, ok([]));
    return sendJson(res, ok(imp.success || []));
  }
  if (path === '/yn/import/fj') {
    const imp = imports[p.logId];
    if (!imp) return sendJson(res, fail(404, `import ${p.logId} not found`));
    return sendJson(res, ok((imp.attachments || {})[p.bsm] || []));
  }
  return false;
}

// ---------- Part 3: gty-yngcy (GW) platform (/gw, /files) ----------
function gw(req, res, path, p, host) {
  if (req.method !== 'GET') return false;
  const w = data.gw || {};
  if (path.startsWith('/files/')) return sendFile(res, decodeURIComponent(path.slice('/files/'.length)));
  if (path === '/gw/import/result') {
    const imp = (w.imports || {})[p.importId];
    if (!imp) return sendJson(res, fail(404, `import ${p.importId} not found`));
    return sendJson(res, ok({ state: imp.state, remark: imp.remark }));
  }
  if (path === '/gw/query/result') {
    const r = (w.results || {})[p.bsm];
    if (!r) return sendJson(res, fail(404, `no result for bsm ${p.bsm}`));
    const medias = (r.medias || []).map((m) => {
      const c = { ...m };
      if (typeof c.serverpath === 'string' && !c.serverpath.startsWith('http')) {
        c.serverpath = `http://${host}/files/${c.serverpath}`;
      }
      return c;
    });
    return sendJson(res, ok({ medias }));
  }
  return false;
}

// ---------- Part 4: rule-check server (/rule) ----------
function rule(req, res, path, p) {
  if (req.method !== 'GET') return false;
  const task = ((data.rule || {}).tasks || {})[p.taskId];
  if (path !== '/rule/task/status' && path !== '/rule/task/result') return false;
  if (!task) return sendJson(res, fail(404, `task ${p.taskId} not found`));
  if (path === '/rule/task/status') return sendJson(res, ok({ status: task.status }));
  return sendJson(res, ok({ passed: task.passed === true }));
}

// ---------- Part 5: workflow server (/workflow) ----------
function workflow(req, res, path, p) {
  if (req.method !== 'POST') return false;
  let ids;
  if (path === '/workflow/pass') {
    ids = String(p.ids || '').split(',').map((s) => s.trim()).filter(Boolean);
  } else if (path === '/workflow/updateState') {
    let rows = p.data;
    try { if (typeof rows === 'string') rows = JSON.parse(rows); } catch (e) { rows = null; }
    if (!Array.isArray(rows)) return sendJson(res, { status: 'ERROR', message: 'data must be a JSON array' });
    ids = rows.map((r) => String(r && r.f_id));
  } else return false;
  const known = (data.workflow || {}).processes || [];
  const missing = ids.find((id) => !known.includes(id));
  if (missing !== undefined) return sendJson(res, { status: 'ERROR', message: `process ${missing} not found` });
  const out = {};
  for (const id of ids) out[id] = state.progress[id] = (state.progress[id] || 0) + 1;
  return sendJson(res, { status: 'OK', data: out });
}

// ---------- Part 6: ministry indicator API (/ministry) ----------
function ministry(req, res, path, p) {
  if (req.method !== 'POST') return false;
  const mi = data.ministry || {};
  const found = (v, what) => sendJson(res, v === undefined ? fail(404, `${what} not found`) : ok(v));
  switch (path) {
    case '/ministry/getZbsx': return found(((mi.zbsx || {})[p.pcode] || {})[p.year], `zbsx ${p.pcode}/${p.year}`);
    case '/ministry/syncJczbk': return found((mi.jczbk || {})[p.regionCode], `jczbk ${p.regionCode}`);
    case '/ministry/getZbkQdl': return sendJson(res, ok(mi.qdl || []));
    case '/ministry/syncZbgx':
      if (!p.xmid) return sendJson(res, fail(400, 'xmid is required'));
      state.hooked[p.xmid] = p;
      return sendJson(res, ok({ xmid: p.xmid, hooked: true }));
    case '/ministry/cxggZbgx':
      if (!has(state.hooked, p.xmid)) return sendJson(res, fail(400, `project ${p.xmid} is not hooked`));
      delete state.hooked[p.xmid];
      return sendJson(res, ok({ xmid: p.xmid, hooked: false }));
    case '/ministry/hxZbgx': return sendJson(res, ok({ hooked: Object.values(state.hooked) }));
    case '/ministry/getAllzb': return found((mi.allzb || {})[p.regionCode], `allzb ${p.regionCode}`);
    case '/ministry/getAllzbczmx': return found((mi.allzbczmx || {})[p.pcode], `allzbczmx ${p.pcode}`);
  }
  return false;
}

// ---------- server: control routes and dispatch ----------
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const u = url.parse(req.url, true);
    const path = u.pathname;
    const raw = Buffer.concat(chunks).toString('utf8');
    const host = req.headers.host || `127.0.0.1:${port}`;
    try {
      if (path === '/data' && req.method === 'PUT') {
        data = JSON.parse(raw || '{}');
        resetState();
        return sendJson(res, { code: 200 });
      }
      if (path === '/state' && req.method === 'GET') {
        return sendJson(res, { hooked: state.hooked, progress: state.progress });
      }
      const p = { ...u.query, ...parseBody(raw, req.headers['content-type']) };
      const parts = [gty, yn, gw, rule, workflow, ministry];
      for (const part of parts) {
        if (part(req, res, path, p, host) !== false) return;
      }
      res.writeHead(404, { 'Content-Type': 'application/json;charset=UTF-8' });
      res.end(JSON.stringify({ code: 404, msg: 'no such call' }));
    } catch (e) {
      sendJson(res, { code: 400, msg: String(e.message) });
    }
  });
});
server.listen(port, '127.0.0.1', () => console.log(`stub server listening on http://127.0.0.1:${port}`));
