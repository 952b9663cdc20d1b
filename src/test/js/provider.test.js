// Runs the provider asset in a fresh context, with a DegensNativeWallet that records what it is sent.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/public/mobile-native-provider.js'), 'utf8');

function page() {
  const sent = [];
  const context = { DegensNativeWallet: { postMessage: (json) => sent.push(JSON.parse(json)) } };
  context.window = context;
  vm.createContext(context);
  vm.runInContext(script, context);
  return { context, sent };
}

test('request sends {id, method, params} and the resolver settles that request alone', async () => {
  const { context, sent } = page();
  const accounts = context.ethereum.request({ method: 'eth_requestAccounts', params: [] });
  const chain = context.ethereum.request({ method: 'eth_chainId' });
  assert.strictEqual(sent.length, 2);
  assert.deepStrictEqual({ method: sent[0].method, params: sent[0].params }, { method: 'eth_requestAccounts', params: [] });
  assert.notStrictEqual(sent[0].id, sent[1].id);
  context.__degensNativeWalletResolve(JSON.stringify({ id: sent[1].id, result: '0x8f' }));
  context.__degensNativeWalletResolve(JSON.stringify({ id: sent[0].id, error: { code: 4001, message: 'Rejected by user.' } }));
  assert.strictEqual(await chain, '0x8f');
  await assert.rejects(accounts, (error) => error.code === 4001 && error.message === 'Rejected by user.');
});

test('a second run keeps the first provider', () => {
  const { context } = page();
  const provider = context.ethereum;
  vm.runInContext(script, context);
  assert.strictEqual(context.ethereum, provider);
});
