create table wx_user
(
num_id int identity not null,
name varchar(255) null,
isvirtual int null,
isexpert int null,
primary key (num_id)
)
