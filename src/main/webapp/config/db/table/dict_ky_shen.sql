create table dict_ky_shen
(
code varchar(50) not null,
name varchar(255) null,
primary key (code)
)
