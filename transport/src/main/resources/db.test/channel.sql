-- SPO_MODE seed: the data channel of the transport and insurance organizations.
INSERT INTO channel (name, transport_msp, insurance_msp, channel_name, block_number)
VALUES ('transport-insurance-channel', 'TransportMSP', 'InsuranceMSP', 'control-channel', 0)
ON CONFLICT (name) DO NOTHING;
