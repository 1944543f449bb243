// The page in Debian's Chromium: requests are answered as MainActivity answers them, and
// window.FupsionAndroid plays the Java bridge, recording what the page calls.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import { chromium } from 'playwright-core';

const PAGE = 'https://fupsion.localhost/index.html';
const html = readFileSync(new URL('../../main/assets/index.html', import.meta.url));
const take = Buffer.from('bytes of a recorded take');

function bridge() {
  const calls = window.calls = [], sent = window.sent = {};
  window.refuse = false;
  window.FupsionAndroid = {
    prepareMedia: (kind) => (calls.push(['prepareMedia', kind]), 'waiting'),
    mediaState: (kind) => (calls.push(['mediaState', kind]), 'ready'),
    nativeCapture: (...args) => (calls.push(['nativeCapture', ...args]), true),
    finishNativeRead: (token) => calls.push(['finishNativeRead', token]),
    begin: (verb, mime, name, size) => (calls.push(['begin', verb, mime, name, size]), window.refuse ? '' : (sent[name] = '', name)),
    append: (id, chunk) => (sent[id] += chunk, chunk.length < 180000),
    finish: (id) => atob(sent[id]).length === calls.at(-1)[4],
    abort: () => {}, speak: () => false, stopGuidedSpeech: () => {},
  };
}

// Reads a ZIP through its central directory: name to bytes.
function unzip(zip) {
  const entries = {}, end = zip.length - 22;
  for (let at = zip.readUInt32LE(end + 16), n = zip.readUInt16LE(end + 10); n > 0; n--) {
    const nameLength = zip.readUInt16LE(at + 28), size = zip.readUInt32LE(at + 24), local = zip.readUInt32LE(at + 42);
    assert.equal(zip.readUInt32LE(local), 0x04034b50);
    const start = local + 30 + zip.readUInt16LE(local + 26);
    entries[zip.toString('utf8', at + 46, at + 46 + nameLength)] = zip.subarray(start, start + size);
    at += 46 + nameLength;
  }
  return entries;
}

test('the page records, lists and exports through the bridge', async () => {
  const browser = await chromium.launch({ executablePath: '/usr/bin/chromium', args: ['--no-sandbox', '--disable-gpu',
    '--disable-quic', '--no-first-run', '--disable-background-networking', '--disable-component-update', '--disable-sync'] });
  try {
    const page = await browser.newPage();
    await page.route('**/*', (route) => {
      const url = route.request().url();
      if (url === PAGE) return route.fulfill({ contentType: 'text/html', body: html });
      if (url === 'https://fupsion.localhost/capture-source/abc') return route.fulfill({ contentType: 'audio/mp4', body: take });
      return route.fulfill({ status: 404, body: '' });
    });
    await page.addInitScript(bridge);
    await page.goto(PAGE);
    await page.fill('#nombre', 'José Núñez');
    await page.click('text=Grabar audio');
    await page.waitForFunction(() => calls.some((call) => call[0] === 'nativeCapture'));
    assert.deepEqual(await page.evaluate(() => calls.find((call) => call[0] === 'nativeCapture')), ['nativeCapture', 'audio', 45000, '[]']);
    await page.evaluate(() => window.completeNativeCapture('ok', 'abc', 46));
    await page.waitForFunction(() => calls.some((call) => call[0] === 'finishNativeRead' && call[1] === 'abc'));
    assert.match(await page.textContent('#grabaciones'), /audio-1\.m4a · 46 s/);

    await page.click('text=Compartir PDF');
    await page.waitForFunction(() => document.getElementById('estado').textContent === 'Expediente preparado.');
    const pdf = Buffer.from(await page.evaluate(() => sent['expediente.pdf']), 'base64').toString('latin1');
    assert.ok(pdf.startsWith('%PDF'));
    assert.ok(pdf.includes('(Nombre: Jos\\351 N\\372\\361ez)'));

    await page.click('text=Guardar ZIP');
    await page.waitForFunction(() => sent['expediente.zip'] && document.getElementById('estado').textContent === 'Expediente preparado.');
    const entries = unzip(Buffer.from(await page.evaluate(() => sent['expediente.zip']), 'base64'));
    assert.deepEqual(Object.keys(entries), ['expediente.pdf', 'audio-1.m4a']);
    assert.deepEqual(entries['audio-1.m4a'], take);

    await page.evaluate(() => { window.refuse = true; });
    await page.click('text=Guardar PDF');
    await page.waitForFunction(() => document.getElementById('estado').textContent.startsWith('Android rechazó'));
  } finally {
    await browser.close();
  }
});
