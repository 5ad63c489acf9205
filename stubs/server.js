#!/usr/bin/env node
/*
 * Stand-in for the app's own backend (REST under /api/ + Socket.IO chat), which can't be had.
 * It does the real work on in-memory state seeded from a data file (seed.json): passwords are
 * checked, random tokens name the user, lists are paged and filtered, orders are priced by the
 * server and take stock, balance payments debit the wallet, uploads are stored and served back,
 * chat messages are stored and pushed over Socket.IO. Nothing is persisted.
 *
 * Start: node stubs/server.js [--port N] [--seed file]   (port 0 = any free port; binds 127.0.0.1)
 * Prints one line "LISTENING <port>" on stdout when ready, then runs until killed.
 */
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');
const Busboy = require('busboy');
const { Server } = require('socket.io');

const argv = process.argv.slice(2);
const arg = (name, def) => { const i = argv.indexOf(name); return i >= 0 && argv[i + 1] !== undefined ? argv[i + 1] : def; };
const PORT = parseInt(arg('--port', '0'), 10) || 0;
const SEED_FILE = path.resolve(arg('--seed', path.join(__dirname, 'seed.json')));
let BASE = '';

// ---------- state ----------
const seed = JSON.parse(fs.readFileSync(SEED_FILE, 'utf8'));
const S = {
  users: [], categories: seed.categories || [], products: seed.products || [], videos: seed.videos || [],
  comments: seed.comments || [], messages: seed.messages || [], ads: seed.ads || [], orders: [], recharges: [],
  walletRecords: [], cart: [], payment: seed.payment_channels || {}, plans: seed.vip_plans || {},
  version: seed.app_version || {}, tokens: new Map(), files: new Map(),
};
const nextId = {};
const newId = (k, list) => { nextId[k] = Math.max(nextId[k] || 0, ...list.map(x => x.id || 0)) + 1; return nextId[k]; };
const now = () => new Date().toISOString().replace(/\.\d{3}Z$/, 'Z');
const money = n => Math.round(Number(n) * 100) / 100;
const hashPw = (pw, salt) => crypto.createHash('sha256').update(salt + ':' + pw).digest('hex');
const randCode = n => Array.from(crypto.randomBytes(n), b => 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'[b % 32]).join('');

for (const u of seed.users || []) {
  const salt = crypto.randomBytes(8).toString('hex');
  const { password, ...rest } = u;
  S.users.push({ role: 'user', wallet_balance: 0, c_points: 0, p_points: 0, invite_count: 0, inviter_id: null,
    vip_expires_at: null, created_at: now(), ...rest, salt, password_hash: u.password_hash || hashPw(password, salt) });
}

// ---------- tiny generated files (placeholder PNGs, a dummy APK, placeholder videos) ----------
const CRC = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
const crc32 = buf => { let c = 0xffffffff; for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
function png(name, size = 32) {
  const h = crypto.createHash('md5').update(name).digest();
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set([h[0], h[1], h[2]], 1 + x * 3);
  const raw = Buffer.concat(Array(size).fill(row));
  const chunk = (type, data) => { const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]); const c = Buffer.alloc(4); c.writeUInt32BE(crc32(td)); return Buffer.concat([len, td, c]); };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const MIME = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', webp: 'image/webp', mp4: 'video/mp4', apk: 'application/vnd.android.package-archive' };
const mimeOf = name => MIME[(name.split('.').pop() || '').toLowerCase()] || 'application/octet-stream';
function placeholder(name) {
  const ext = name.split('.').pop().toLowerCase();
  if (ext === 'png') return png(name);
  return Buffer.concat([Buffer.from('ZENMERIX-PLACEHOLDER ' + name + '\n'), crypto.createHash('sha256').update(name).digest()]);
}
// Turns "{base}/uploads/x.png" in the seed into absolute URLs and creates the files they name.
function resolveBase(v) {
  if (typeof v === 'string') {
    const m = v.match(/^\{base\}\/uploads\/([\w.-]+)$/);
    if (m && !S.files.has(m[1])) S.files.set(m[1], { data: placeholder(m[1]), type: mimeOf(m[1]) });
    return v.replace(/^\{base\}/, BASE);
  }
  if (Array.isArray(v)) return v.map(resolveBase);
  if (v && typeof v === 'object') { for (const k of Object.keys(v)) v[k] = resolveBase(v[k]); }
  return v;
}

// ---------- views ----------
const isVip = u => !!(u.vip_expires_at && new Date(u.vip_expires_at) > new Date());
function userView(u) {
  const vip = isVip(u);
  const { salt, password_hash, ...pub } = u;
  return { avatar_url: null, phone: null, email: null, total_c_earned: 0, total_p_earned: 0, promo_level: 'bronze',
    promo_level_name: '青铜推客', promo_rate: 0.05, ...pub, wallet_balance: money(u.wallet_balance),
    is_vip: vip, member_level: vip ? 'vip' : 'normal', member_level_name: vip ? 'VIP' : '非会员',
    member_expires_at: vip ? u.vip_expires_at : null };
}
const catById = id => S.categories.find(c => c.id === id);
function productView(p) {
  const images = p.images || [];
  return { ...p, price: money(p.price), cover_image: p.cover_image || images[0] || null,
    category_name: (catById(p.category_id) || {}).name || null };
}
const commentCount = vid => S.comments.filter(c => c.video_id === vid).length;
const videoView = v => ({ ...v, comment_count: commentCount(v.id) });
function commentView(c) {
  const u = S.users.find(x => x.id === c.user_id) || {};
  return { ...c, user_nickname: u.nickname || u.username || '用户', user_avatar_url: u.avatar_url || null };
}
function messageView(m) {
  const s = S.users.find(x => x.id === m.sender_id) || {};
  return { context_type: null, context_id: null, context_title: null, ...m,
    sender_nickname: s.nickname || s.username || null, sender_role: s.role || null };
}
const STATUS_TEXT = { pending: '待支付', paid: '待发货', shipped: '已发货', delivered: '已签收', completed: '已完成', cancelled: '已取消' };
function orderView(o) {
  const { hidden, tracking_step, logistics_updated_at, ...rest } = o;
  const events = o.logistics_events || [];
  return { ...rest, status_text: STATUS_TEXT[o.status] || o.status, total_price: money(o.total_price),
    logistics_events: events, latest_logistics: events[0] || null, has_logistics: !!o.tracking_number,
    logistics_message: o.logistics_message || null };
}
function logisticsView(o) {
  return { order_id: o.id, order_status: o.status, order_status_text: STATUS_TEXT[o.status] || o.status,
    shipping_company_code: o.shipping_company_code || null, shipping_company_name: o.shipping_company_name || null,
    tracking_number: o.tracking_number || null, state: o.tracking_number ? 'in_transit' : 'waiting',
    message: o.logistics_message || (o.status === 'pending' ? '订单待支付' : o.status === 'cancelled' ? '订单已取消' : '等待商家发货'),
    events: o.logistics_events || [], provider: o.tracking_number ? 'kuaidi100' : 'manual', provider_error: null,
    refresh_allowed: !!o.tracking_number && o.status !== 'delivered', updated_at: o.logistics_updated_at || o.updated_at || o.created_at };
}
const SERVICE_NAME = '平台客服';
const serviceAdmin = () => S.users.find(u => u.role === 'admin');
function walletView(u) {
  const vip = isVip(u);
  return { wallet_balance: money(u.wallet_balance), is_vip: vip, vip_expires_at: u.vip_expires_at || null,
    member_level_name: vip ? 'VIP' : '非会员',
    records: S.walletRecords.filter(r => r.user_id === u.id).slice().reverse(),
    pending_recharges: S.recharges.filter(r => r.user_id === u.id && r.status === 'pending').slice().reverse(),
    user: userView(u) };
}
function addWalletRecord(u, type, amount, description, extra = {}) {
  u.wallet_balance = money(u.wallet_balance + amount);
  const r = { id: newId('wallet', S.walletRecords), user_id: u.id, type, amount: money(amount), balance_after: u.wallet_balance,
    description, created_at: now(), ...extra };
  S.walletRecords.push(r);
  return r;
}

// ---------- http helpers ----------
class ApiError extends Error { constructor(status, code, msg, extra) { super(msg); Object.assign(this, { status, code, extra }); } }
const fail = (status, code, msg, extra) => { throw new ApiError(status, code, msg, extra); };
function send(res, status, body) {
  const data = Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}
function readJson(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
      const raw = Buffer.concat(chunks).toString('utf8').trim();
      if (!raw) return resolve({});
      try {
        if ((req.headers['content-type'] || '').includes('application/x-www-form-urlencoded')) return resolve(Object.fromEntries(new URLSearchParams(raw)));
        const v = JSON.parse(raw); resolve(v && typeof v === 'object' ? v : {});
      } catch (e) { reject(new ApiError(400, 'invalid_json', '请求格式错误')); }
    });
    req.on('error', reject);
  });
}
function authUser(req, required = true) {
  const h = req.headers.authorization || '';
  const t = h.replace(/^Bearer\s+/i, '').trim();
  if (!t) return required ? fail(401, 'unauthorized', '请先登录') : null;
  const uid = S.tokens.get(t);
  const u = uid && S.users.find(x => x.id === uid);
  if (!u) return required ? fail(401, 'token_expired', '登录状态已失效，请重新登录') : null;
  return u;
}
const intParam = (v, def, min = 1, max = 1e9) => { const n = parseInt(v, 10); return Number.isFinite(n) ? Math.min(Math.max(n, min), max) : def; };
function paginate(list, q, defPer = 20) {
  const page = intParam(q.get('page'), 1), per = intParam(q.get('per_page'), defPer, 1, 100);
  return { items: list.slice((page - 1) * per, page * per), total: list.length, pages: Math.ceil(list.length / per), page, per_page: per };
}
const str = v => (v === undefined || v === null ? '' : String(v)).trim();
function issueToken(u) { const t = crypto.randomBytes(24).toString('hex'); S.tokens.set(t, u.id); return { token: t, user: userView(u) }; }

// ---------- routes ----------
const routes = [];
const route = (method, pattern, fn) => routes.push({ method, re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '/?$'), fn });

route('POST', '/api/auth/register', async (req) => {
  const b = await readJson(req);
  const username = str(b.username), password = str(b.password), email = str(b.email), invite = str(b.invite_code);
  if (!/^[A-Za-z0-9_\u4e00-\u9fa5]{3,20}$/.test(username)) fail(400, 'invalid_username', '用户名需为 3-20 位字母、数字、下划线或中文');
  if (password.length < 6) fail(400, 'password_too_short', '密码至少 6 位');
  if (email && !/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) fail(400, 'invalid_email', '邮箱格式不正确');
  if (S.users.some(u => u.username.toLowerCase() === username.toLowerCase())) fail(409, 'username_taken', '用户名已被注册');
  let inviter = null;
  if (invite) {
    inviter = S.users.find(u => u.referral_code && u.referral_code.toUpperCase() === invite.toUpperCase());
    if (!inviter) fail(400, 'invalid_invite_code', '邀请码无效');
  }
  let code; do { code = randCode(8); } while (S.users.some(u => u.referral_code === code));
  const salt = crypto.randomBytes(8).toString('hex');
  const u = { id: newId('user', S.users), username, nickname: str(b.nickname) || username, email: email || null, phone: null,
    role: 'user', wallet_balance: 0, c_points: 0, p_points: 0, invite_count: 0, inviter_id: inviter ? inviter.id : null,
    referral_code: code, vip_expires_at: null, created_at: now(), salt, password_hash: hashPw(password, salt) };
  S.users.push(u);
  if (inviter) inviter.invite_count = (inviter.invite_count || 0) + 1;
  return [201, issueToken(u)];
});
route('POST', '/api/auth/login', async (req) => {
  const b = await readJson(req);
  const username = str(b.username), password = str(b.password);
  if (!username || !password) fail(400, 'missing_fields', '请输入用户名和密码');
  const u = S.users.find(x => x.username.toLowerCase() === username.toLowerCase());
  if (!u || u.password_hash !== hashPw(password, u.salt)) fail(401, 'invalid_credentials', '用户名或密码错误');
  return [200, issueToken(u)];
});

// products & categories
route('GET', '/api/categories', async () => [200, { categories: S.categories.slice().sort((a, b) => (a.sort_order || 0) - (b.sort_order || 0) || a.id - b.id) }]);
route('GET', '/api/products', async (req, q) => {
  let list = S.products.filter(p => p.is_on_sale !== false);
  const cid = parseInt(q.get('category_id'), 10);
  if (Number.isFinite(cid) && cid > 0) {
    const ids = new Set([cid]);
    let grew = true;
    while (grew) { grew = false; for (const c of S.categories) if (ids.has(c.parent_id) && !ids.has(c.id)) { ids.add(c.id); grew = true; } }
    list = list.filter(p => ids.has(p.category_id));
  }
  const kw = str(q.get('keyword')).toLowerCase();
  if (kw) list = list.filter(p => (p.title + ' ' + (p.description || '')).toLowerCase().includes(kw));
  const pg = paginate(list, q);
  return [200, { products: pg.items.map(productView), total: pg.total, pages: pg.pages, page: pg.page, per_page: pg.per_page }];
});
route('GET', '/api/products/:id', async (req, q, p) => {
  const prod = S.products.find(x => x.id === +p.id);
  if (!prod) fail(404, 'product_not_found', '商品不存在');
  return [200, { product: productView(prod) }];
});
function productAndQuantity(b) {
  const prod = S.products.find(x => x.id === parseInt(b.product_id, 10));
  if (!prod) fail(404, 'product_not_found', '商品不存在');
  const qty = b.quantity === undefined ? 1 : parseInt(b.quantity, 10);
  if (!(qty >= 1 && qty <= 99)) fail(400, 'invalid_quantity', '购买数量无效');
  return [prod, qty];
}
route('POST', '/api/cart', async (req) => {
  const u = authUser(req);
  const b = await readJson(req);
  const [prod, qty] = productAndQuantity(b);
  if (prod.is_on_sale === false || prod.stock <= 0) fail(400, 'out_of_stock', '商品已售罄或下架');
  let line = S.cart.find(c => c.user_id === u.id && c.product_id === prod.id);
  if (line) line.quantity = Math.min(line.quantity + qty, prod.stock);
  else S.cart.push(line = { id: newId('cart', S.cart), user_id: u.id, product_id: prod.id, quantity: Math.min(qty, prod.stock), created_at: now() });
  return [200, { success: true, message: '已加入购物车', item: line, cart_count: S.cart.filter(c => c.user_id === u.id).reduce((s, c) => s + c.quantity, 0) }];
});

// videos & comments
route('GET', '/api/videos', async (req, q) => {
  const categories = [...new Set(S.videos.map(v => v.category).filter(Boolean))];
  let list = S.videos.slice().sort((a, b) => b.id - a.id);
  const cat = str(q.get('category'));
  if (cat && cat !== '全部' && cat !== 'all') list = list.filter(v => v.category === cat);
  const kw = str(q.get('q')).toLowerCase();
  if (kw) list = list.filter(v => v.title.toLowerCase().includes(kw));
  const pg = paginate(list, q);
  return [200, { videos: pg.items.map(videoView), total: pg.total, pages: pg.pages, page: pg.page, categories }];
});
const findVideo = id => S.videos.find(v => v.id === +id) || fail(404, 'video_not_found', '视频不存在');
route('GET', '/api/videos/:id', async (req, q, p) => { const v = findVideo(p.id); v.views = (v.views || 0) + 1; return [200, { video: videoView(v) }]; });
route('GET', '/api/videos/:id/comments', async (req, q, p) => {
  const v = findVideo(p.id);
  return [200, { comments: S.comments.filter(c => c.video_id === v.id).sort((a, b) => b.id - a.id).map(commentView) }];
});
route('POST', '/api/videos/:id/comments', async (req, q, p) => {
  const u = authUser(req);
  const v = findVideo(p.id);
  const content = str((await readJson(req)).content);
  if (!content) fail(400, 'empty_content', '评论内容不能为空');
  if (content.length > 500) fail(400, 'content_too_long', '评论不能超过 500 字');
  const c = { id: newId('comment', S.comments), video_id: v.id, user_id: u.id, content, created_at: now() };
  S.comments.push(c);
  return [201, { comment: commentView(c), message: '评论成功' }];
});

// orders
const myOrder = (u, id) => S.orders.find(o => o.id === +id && o.user_id === u.id) || fail(404, 'order_not_found', '订单不存在');
route('POST', '/api/orders', async (req) => {
  const u = authUser(req);
  const b = await readJson(req);
  const [prod, qty] = productAndQuantity(b);
  const address = str(b.address);
  if (!address) fail(400, 'address_required', '请填写收货地址');
  if (prod.is_on_sale === false) fail(400, 'product_off_sale', '商品已下架');
  if (prod.stock < qty) fail(400, 'out_of_stock', prod.stock > 0 ? `库存不足，仅剩 ${prod.stock} 件` : '商品已售罄');
  prod.stock -= qty;
  prod.sales = (prod.sales || 0) + qty;
  const method = str(b.payment_method) || 'balance';
  const id = newId('order', S.orders), t = now();
  const o = { id, order_no: 'ZM' + t.slice(0, 10).replace(/-/g, '') + String(id).padStart(5, '0'), user_id: u.id,
    product_id: prod.id, product_title: prod.title, product_cover: productView(prod).cover_image, unit_price: money(prod.price),
    quantity: qty, total_price: money(prod.price * qty), status: 'pending', payment_method: method, address,
    remark: str(b.remark) || null, created_at: t, updated_at: t, paid_at: null, tracking_number: null,
    shipping_company_code: null, shipping_company_name: null, logistics_events: [], hidden: false };
  S.orders.push(o);
  const paymentUrl = method !== 'balance' ? `${BASE}/pay/order/${o.order_no}?channel=${encodeURIComponent(method)}` : null;
  return [201, { order: orderView(o), payment_url: paymentUrl, wallet_balance: money(u.wallet_balance), user: userView(u), message: '订单已创建，等待支付' }];
});
route('GET', '/api/orders', async (req, q) => {
  const u = authUser(req);
  const status = str(q.get('status'));
  const list = S.orders.filter(o => o.user_id === u.id && !o.hidden && (!status || status === 'all' || o.status === status)).sort((a, b) => b.id - a.id);
  const pg = paginate(list, q);
  return [200, { orders: pg.items.map(orderView), total: pg.total, pages: pg.pages, page: pg.page }];
});
route('GET', '/api/orders/:id', async (req, q, p) => {
  const u = authUser(req), o = myOrder(u, p.id);
  const paymentUrl = o.status === 'pending' && o.payment_method !== 'balance' ? `${BASE}/pay/order/${o.order_no}?channel=${encodeURIComponent(o.payment_method)}` : null;
  return [200, { order: orderView(o), payment_url: paymentUrl, wallet_balance: money(u.wallet_balance), user: userView(u) }];
});
route('POST', '/api/orders/:id/pay', async (req, q, p) => {
  const u = authUser(req), o = myOrder(u, p.id);
  if (o.status !== 'pending') fail(400, 'order_not_pending', '当前订单不能支付');
  if (u.wallet_balance < o.total_price) fail(400, 'insufficient_balance', 'MEE 币余额不足，请先充值',
    { wallet_balance: money(u.wallet_balance), required_amount: money(o.total_price) });
  addWalletRecord(u, 'order_payment', -o.total_price, `商品订单支付 #${o.id} ${o.product_title}`, { order_id: o.id });
  const t = now();
  Object.assign(o, { status: 'paid', payment_method: 'balance', paid_at: t, updated_at: t,
    tracking_number: 'SF' + String(Date.now()).slice(-7) + String(o.id).padStart(5, '0'),
    shipping_company_code: 'shunfeng', shipping_company_name: '顺丰速运',
    logistics_message: '运单已生成，等待快递揽收', logistics_updated_at: t, tracking_step: 0,
    logistics_events: [
      { time: t, context: '顺丰速运已生成运单，等待揽收', location: '深圳市' },
      { time: t, context: '订单已支付，仓库正在备货', location: '深圳市' },
    ] });
  return [200, { order: orderView(o), wallet_balance: money(u.wallet_balance), user: userView(u), message: '支付成功' }];
});
route('DELETE', '/api/orders/:id', async (req, q, p) => {
  const u = authUser(req), o = myOrder(u, p.id);
  if (o.hidden) fail(404, 'order_not_found', '订单不存在');
  if (o.status === 'pending') {
    const prod = S.products.find(x => x.id === o.product_id);
    if (prod) { prod.stock += o.quantity; prod.sales = Math.max(0, (prod.sales || 0) - o.quantity); }
    o.status = 'cancelled';
  }
  o.hidden = true;
  o.updated_at = now();
  return [200, { order: orderView(o), message: '订单已删除', wallet_balance: money(u.wallet_balance) }];
});
route('GET', '/api/orders/:id/logistics', async (req, q, p) => {
  const u = authUser(req), o = myOrder(u, p.id);
  const step = o.tracking_number && TRACKING_STEPS[o.tracking_step || 0];
  if (step) {  // each provider query moves the simulated shipment one step on
    const t = now();
    o.logistics_events.unshift({ time: t, context: step[1], location: step[2] });
    Object.assign(o, { status: step[0], logistics_message: step[1], logistics_updated_at: t, updated_at: t, tracking_step: (o.tracking_step || 0) + 1 });
  }
  return [200, { logistics: logisticsView(o) }];
});

const TRACKING_STEPS = [
  ['shipped', '顺丰速运已揽收', '深圳市'], ['shipped', '快件已到达【北京顺义集散中心】', '北京市'],
  ['shipped', '快件正在派送中，请保持电话畅通', '北京市'], ['delivered', '已签收，签收人：本人', '北京市'],
];

// wallet, VIP, payment images
const channelView = ch => ({ channel: ch, channel_name: S.payment[ch].channel_name, images: S.payment[ch].images || [] });
route('GET', '/api/wallet', async (req) => [200, walletView(authUser(req))]);
route('POST', '/api/wallet/recharge', async (req) => {
  const u = authUser(req);
  const b = await readJson(req);
  const amount = money(b.amount), channel = str(b.channel);
  if (!(amount > 0) || amount > 50000) fail(400, 'invalid_amount', '充值金额无效');
  if (!S.payment[channel]) fail(400, 'invalid_channel', '不支持的充值方式');
  const t = now(), id = newId('recharge', S.recharges);
  const r = { id, order_no: 'RC' + t.slice(0, 10).replace(/-/g, '') + String(id).padStart(5, '0'), user_id: u.id, amount, channel,
    channel_name: S.payment[channel].channel_name, status: 'pending', created_at: t };
  r.payment_url = `${BASE}/pay/recharge/${r.order_no}`;
  S.recharges.push(r);
  const img = channel === 'alipay' || channel === 'wechat';
  return [201, { ...walletView(u), message: '充值订单已创建，支付完成后 MEE 币自动到账', order: r,
    payment_url: img ? null : r.payment_url, payment_channel: img ? channelView(channel) : null }];
});
route('POST', '/api/wallet/vip', async (req) => {
  const u = authUser(req);
  const planKey = str((await readJson(req)).plan), plan = S.plans[planKey];
  if (!plan) fail(400, 'invalid_plan', '无效的 VIP 套餐');
  if (u.wallet_balance < plan.price) fail(400, 'insufficient_balance', `MEE 币余额不足，开通${plan.name}需要 ${plan.price} MEE 币`,
    { wallet_balance: money(u.wallet_balance), required_amount: money(plan.price) });
  const start = isVip(u) ? new Date(u.vip_expires_at) : new Date();
  u.vip_expires_at = new Date(start.getTime() + plan.days * 86400000).toISOString().replace(/\.\d{3}Z$/, 'Z');
  addWalletRecord(u, 'vip_purchase', -plan.price, `开通${plan.name}`, { plan: planKey });
  return [200, { ...walletView(u), message: `${plan.name}开通成功` }];
});
route('GET', '/api/payment/images', async (req, q) => {
  const ch = str(q.get('channel'));
  if (!S.payment[ch]) fail(404, 'invalid_channel', '不支持的支付渠道');
  return [200, channelView(ch)];
});

// ads, upload, app version
const PLACEMENTS = ['startup_popup', 'movie_grid'];
route('GET', '/api/ads', async (req, q) => {
  const pl = str(q.get('placement'));
  const ads = S.ads.filter(a => a.is_active && (!pl || a.placement === pl)).sort((a, b) => (a.sort_order || 0) - (b.sort_order || 0) || b.id - a.id);
  return [200, { ads }];
});
route('POST', '/api/ads', async (req) => {
  const u = authUser(req);
  if (u.role !== 'admin') fail(403, 'forbidden', '仅管理员可以发布广告');
  const b = await readJson(req);
  const placement = str(b.placement), title = str(b.title), image = str(b.image_url);
  if (!PLACEMENTS.includes(placement)) fail(400, 'invalid_placement', '广告位置无效');
  if (!title) fail(400, 'title_required', '请填写广告标题');
  if (!image) fail(400, 'image_required', '请先上传广告图片');
  const ad = { id: newId('ad', S.ads), placement, title, description: str(b.description), image_url: image, link_url: str(b.link_url),
    is_active: b.is_active === undefined ? true : b.is_active === true || b.is_active === 'true', sort_order: Math.max(0, parseInt(b.sort_order, 10) || 0),
    created_by: u.id, created_at: now() };
  S.ads.push(ad);
  return [201, ad];
});
route('POST', '/api/upload/image', (req) => new Promise((resolve, reject) => {
  authUser(req);
  let bb;
  try { bb = Busboy({ headers: req.headers, limits: { fileSize: 5 * 1024 * 1024, files: 1 } }); }
  catch (e) { return reject(new ApiError(400, 'invalid_upload', '请使用 multipart/form-data 上传图片')); }
  let file = null, tooBig = false;
  bb.on('file', (field, stream, info) => {
    if (field !== 'file') { stream.resume(); return; }
    const chunks = [];
    stream.on('data', c => chunks.push(c));
    stream.on('limit', () => { tooBig = true; });
    stream.on('end', () => { file = { data: Buffer.concat(chunks), name: info.filename || 'image.jpg', type: info.mimeType }; });
  });
  bb.on('error', () => reject(new ApiError(400, 'invalid_upload', '上传数据格式错误')));
  bb.on('close', () => {
    if (tooBig) return reject(new ApiError(413, 'file_too_large', '图片不能超过 5MB'));
    if (!file || !file.data.length) return reject(new ApiError(400, 'file_required', '请选择要上传的图片'));
    const ext = (path.extname(file.name).slice(1) || 'jpg').toLowerCase().replace(/[^a-z0-9]/g, '');
    const type = (file.type || '').startsWith('image/') && file.type !== 'image/*' ? file.type : mimeOf('x.' + ext);
    if (!type.startsWith('image/')) return reject(new ApiError(400, 'invalid_file_type', '只能上传图片文件'));
    const name = `upload_${Date.now()}_${crypto.randomBytes(4).toString('hex')}.${ext}`;
    S.files.set(name, { data: file.data, type });
    resolve([201, { url: `${BASE}/uploads/${name}`, filename: name, size: file.data.length }]);
  });
  req.pipe(bb);
}));
route('GET', '/api/app/version', async (req, q) => {
  const v = S.version, code = intParam(q.get('version_code'), 0, 0);
  const file = (v.download_url || '').match(/\/uploads\/([\w.-]+)$/);
  return [200, { has_update: code < v.version_code, latest_version_code: v.version_code, latest_version_name: v.version_name,
    download_url: v.download_url, file_size: file && S.files.has(file[1]) ? S.files.get(file[1]).data.length : 0,
    force_update: code < (v.min_version_code || 0), release_notes: v.release_notes || '' }];
});

// chat
function conversationsFor(u) {
  const admin = serviceAdmin();
  const mine = S.messages.filter(m => m.sender_id === u.id || m.receiver_id === u.id);
  const conv = (otherId, title, service) => {
    const ms = mine.filter(m => m.sender_id === otherId || m.receiver_id === otherId);
    const last = ms[ms.length - 1];
    return { id: service ? 'service' : 'user_' + otherId, other_user_id: otherId, title, is_service: service,
      last_message_at: last ? last.created_at : null, preview: last ? last.content : (service ? '您好，有什么可以帮您？' : ''),
      unread_count: ms.filter(m => m.receiver_id === u.id && !m.is_read).length, avatar_text: title.slice(0, 1), avatar_url: null };
  };
  if (u.role !== 'admin') return admin ? [conv(admin.id, SERVICE_NAME, true)] : [];
  const others = [...new Set(mine.map(m => (m.sender_id === u.id ? m.receiver_id : m.sender_id)))]
    .map(id => S.users.find(x => x.id === id)).filter(x => x && x.role !== 'admin');
  return others.map(o => conv(o.id, o.nickname || o.username, false)).sort((a, b) => String(b.last_message_at).localeCompare(String(a.last_message_at)));
}
function chatPartner(u, otherId) {
  if (otherId === undefined || otherId === null || otherId === '' || otherId === 'null') {
    if (u.role === 'admin') fail(400, 'receiver_required', '请选择聊天对象');
    return serviceAdmin() || fail(404, 'service_unavailable', '客服暂不在线');
  }
  const o = S.users.find(x => x.id === parseInt(otherId, 10));
  if (!o || o.id === u.id) fail(404, 'user_not_found', '聊天对象不存在');
  return o;
}
function history(u, otherId, page, per) {
  const o = chatPartner(u, otherId);
  const all = S.messages.filter(m => (m.sender_id === u.id && m.receiver_id === o.id) || (m.sender_id === o.id && m.receiver_id === u.id));
  for (const m of all) if (m.receiver_id === u.id) m.is_read = true;
  page = intParam(page, 1); per = intParam(per, 50, 1, 200);
  const end = all.length - (page - 1) * per;  // page 1 = the newest messages, oldest first within a page
  return { messages: all.slice(Math.max(0, end - per), Math.max(0, end)).map(messageView), total: all.length,
    pages: Math.ceil(all.length / per), page, other_user_id: o.id };
}
function postMessage(u, b) {
  const content = str(b && b.content);
  if (!content) fail(400, 'empty_content', '消息内容不能为空');
  if (content.length > 2000) fail(400, 'content_too_long', '消息不能超过 2000 字');
  const o = chatPartner(u, b.receiver_id);
  const m = { id: newId('message', S.messages), sender_id: u.id, receiver_id: o.id, content,
    context_type: str(b.context_type) || null, context_id: b.context_id != null && b.context_id !== '' ? parseInt(b.context_id, 10) : null,
    context_title: str(b.context_title) || null, is_read: false, created_at: now() };
  S.messages.push(m);
  const v = messageView(m);
  io.to('user:' + u.id).to('user:' + o.id).emit('receive_message', v);
  return v;
}
route('GET', '/api/chat/conversations', async (req) => [200, { conversations: conversationsFor(authUser(req)) }]);
route('GET', '/api/chat/history', async (req, q) => [200, history(authUser(req), q.get('other_user_id'), q.get('page'), q.get('per_page'))]);
route('POST', '/api/chat/send', async (req) => { const u = authUser(req); return [201, { message: postMessage(u, await readJson(req)) }]; });

// ---------- server ----------
const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  try {
    if (req.method === 'GET' && url.pathname.startsWith('/uploads/')) {
      const f = S.files.get(decodeURIComponent(url.pathname.slice(9)));
      if (!f) return send(res, 404, { error: '文件不存在', code: 'not_found' });
      res.writeHead(200, { 'Content-Type': f.type, 'Content-Length': f.data.length });
      return res.end(f.data);
    }
    const pay = url.pathname.match(/^\/pay\/(order|recharge)\/([\w-]+)$/);
    if (req.method === 'GET' && (pay || url.pathname.startsWith('/promo/'))) {  // payment channels answer "unpaid"
      res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
      return res.end(pay ? `<html><body><h3>订单 ${pay[2]}</h3><p>支付通道未确认收款，订单仍为待支付。</p></body></html>` : '<html><body><h3>活动页</h3></body></html>');
    }
    for (const r of routes) {
      if (r.method !== req.method) continue;
      const m = url.pathname.match(r.re);
      if (!m) continue;
      const [status, body] = await r.fn(req, url.searchParams, m.groups || {});
      return send(res, status, body);
    }
    send(res, 404, { error: '接口不存在', code: 'not_found' });
  } catch (e) {
    if (e instanceof ApiError) return send(res, e.status, { error: e.message, code: e.code, ...(e.extra || {}) });
    console.error(e);
    send(res, 500, { error: '服务器内部错误', code: 'server_error' });
  }
});

const io = new Server(server, { cors: { origin: '*' } });
io.on('connection', (socket) => {
  const t = str(socket.handshake.query.token || (socket.handshake.auth || {}).token).replace(/^Bearer\s+/i, '');
  const uid = t && S.tokens.get(t);
  const u = uid && S.users.find(x => x.id === uid);
  if (!u) {
    socket.emit('error', { message: t ? '登录状态已失效，请重新登录' : '请先登录', code: t ? 'token_expired' : 'unauthorized' });
    return setTimeout(() => socket.disconnect(true), 50);
  }
  socket.join('user:' + u.id);
  socket.emit('connected', { user_id: u.id, username: u.username, role: u.role });
  const guard = fn => (data) => { try { fn(data && typeof data === 'object' ? data : {}); } catch (e) {
    socket.emit('error', { message: e instanceof ApiError ? e.message : '服务器内部错误', code: e.code || 'server_error' }); } };
  socket.on('send_message', guard(d => postMessage(u, d)));
  socket.on('get_history', guard(d => socket.emit('chat_history', history(u, d.other_user_id, d.page, d.per_page))));
});

server.listen(PORT, '127.0.0.1', () => {
  const port = server.address().port;
  BASE = `http://127.0.0.1:${port}`;
  for (const k of ['categories', 'products', 'videos', 'ads', 'payment', 'version']) resolveBase(S[k]);
  process.stdout.write(`LISTENING ${port}\n`);
});
