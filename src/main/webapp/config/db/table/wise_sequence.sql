create table wise_sequence
(
seqkey varchar(200) not null,
posvalue numeric(18,0) not null,
negvalue numeric(18,0) not null,
primary key (seqkey)
)
